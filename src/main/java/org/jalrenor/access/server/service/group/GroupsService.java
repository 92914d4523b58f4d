package org.jalrenor.access.server.service.group;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * The groups, kept in memory and keyed by lower-cased name. Membership is kept on the users.
 */
@Service
public class GroupsService {

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final UsersService usersService;

    public GroupsService(UsersService usersService) {
        this.usersService = usersService;
    }

    public boolean allExist(Collection<String> names) {
        return names.stream().allMatch(name -> groups.containsKey(name.toLowerCase()));
    }

    /**
     * The groups of the names that exist, in the order of the names.
     *
     * @param forceEncrypted answer sensitive custom data encrypted (groups here hold none)
     */
    public List<Group> findByNames(List<String> names, boolean forceEncrypted) {
        return names.stream().map(name -> Optional.ofNullable(groups.get(name.toLowerCase()))).flatMap(Optional::stream).toList();
    }

    /**
     * Stores the group, replacing one of the same name.
     */
    public Group save(Group group) {
        groups.put(group.getName().toLowerCase(), group);
        return group;
    }

    /**
     * Creates the group and adds the users to it.
     */
    public Group createGroupWithUsers(GroupSpec spec, Set<String> usernames) {
        if (StringUtils.isBlank(spec.getName())) {
            throw new BadRequestException("Group name is required");
        }
        long now = ClockUtils.epochMillis();
        Map<String, CustomDatum> customData = new LinkedHashMap<>();
        if (spec.getCustomData() != null) {
            spec.getCustomData().forEach((key, value) -> customData.put(key, new CustomDatum(value, false, false)));
        }
        Group group = Group.builder().name(spec.getName()).description(spec.getDescription()).autoJoin(spec.isAutoJoin())
                .externalId(spec.getExternalId()).realm(spec.getRealm() == null ? Realm.INTERNAL : spec.getRealm())
                .realmAttributes(spec.getRealmAttributes()).created(now).modified(now).customData(new CustomData(customData)).build();
        if (groups.putIfAbsent(spec.getName().toLowerCase(), group) != null) {
            throw new ClientErrorException("Group '" + spec.getName() + "' already exists", Response.Status.CONFLICT);
        }
        if (usernames != null) {
            usernames.forEach(username -> {
                User user = usersService.findByUsername(username);
                Set<UserGroup> userGroups = user.getGroups().stream().collect(Collectors.toCollection(java.util.HashSet::new));
                userGroups.add(new UserGroup(group.getName()));
                usersService.save(user.toBuilder().groups(userGroups).build());
            });
        }
        return group;
    }
}
