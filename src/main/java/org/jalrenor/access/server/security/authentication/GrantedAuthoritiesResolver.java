/*
 * Computes a login user's roles from custom data. It reads the user's own record, if one is found,
 * plus each named group's record, and grants every GrantedAuthorityRole whose property holds a
 * value parsing as true in any of them. The group-only overload skips the user lookup.
 */
package org.jalrenor.access.server.security.authentication;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * A role is granted when its property is "true" in the custom data of the user or of one of its
 * groups.
 */
@Component
public class GrantedAuthoritiesResolver {

    private final UsersService usersService;
    private final GroupsService groupsService;

    public GrantedAuthoritiesResolver(UsersService usersService, GroupsService groupsService) {
        this.usersService = usersService;
        this.groupsService = groupsService;
    }

    public Set<GrantedAuthority> resolve(LoginUser user) {
        Stream<CustomData> userData = usersService.findOptionalUser(user.getUsername()).map(User::getCustomData).stream();
        // The user's data comes first, but order does not matter, since any single true match
        // grants the role.
        return resolve(Stream.concat(userData, groupsData(user.getGroups())).toList());
    }

    public Set<GrantedAuthority> resolve(Collection<String> groupNames) {
        return resolve(groupsData(groupNames).toList());
    }

    private Stream<CustomData> groupsData(Collection<String> groupNames) {
        // A null group list yields no group data; the names are copied to an immutable list before
        // the lookup.
        return groupNames == null ? Stream.empty() : groupsService.findByNames(List.copyOf(groupNames), false).stream().map(Group::getCustomData);
    }

    private static Set<GrantedAuthority> resolve(List<CustomData> customData) {
        // The check ignores case, so a datum of TRUE grants the role, while a missing entry, a
        // null value or any other text, like yes, does not.
        return Arrays.stream(GrantedAuthorityRole.values())
                .filter(role -> customData.stream().map(data -> data.get(role.getProperty().name()))
                        .anyMatch(datum -> datum != null && Boolean.parseBoolean(datum.getValue())))
                .collect(Collectors.toSet());
    }

}
