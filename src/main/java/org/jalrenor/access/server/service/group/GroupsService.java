package org.jalrenor.access.server.service.group;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.permissions.ProjectPermissionUtils;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The groups, kept in memory and keyed by lower-cased name. Membership is kept on the users.
 */
@Service
public class GroupsService {

    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final UsersService usersService;
    private final PermissionsService permissionsService;
    private final AuthorizationService authorizationService;

    public GroupsService(UsersService usersService, @Lazy PermissionsService permissionsService, @Lazy AuthorizationService authorizationService) {
        this.usersService = usersService;
        this.permissionsService = permissionsService;
        this.authorizationService = authorizationService;
    }

    public boolean allExist(Collection<String> names) {
        return names.stream().allMatch(name -> groups.containsKey(name.toLowerCase()));
    }

    /**
     * Every group, in name order, as an export holds them.
     */
    public List<Group> exportGroups() {
        return groups.values().stream().sorted(Comparator.comparing(Group::getName)).toList();
    }

    /**
     * Replaces the groups with these, as an import of an export does.
     */
    public synchronized void importGroups(List<Group> imported) {
        groups.clear();
        imported.forEach(this::save);
    }

    /**
     * The groups of the names that exist, in the order of the names.
     *
     * @param forceEncrypted answer sensitive custom data encrypted (groups here hold none)
     */
    public List<Group> findByNames(Collection<String> names, boolean forceEncrypted) {
        return names.stream().map(name -> Optional.ofNullable(groups.get(name.toLowerCase()))).flatMap(Optional::stream).toList();
    }

    /**
     * The stored groups that the user is a member of, in name order.
     */
    public List<Group> findUserGroups(User user) {
        return user.getGroups() == null ? List.of() : findByNames(user.getGroups().stream().map(UserGroup::getName).sorted().toList(), false);
    }

    /**
     * Every group, in name order, whoever asks.
     */
    public List<Group> findAllAnonymous() {
        return exportGroups();
    }

    /**
     * Stores the group, replacing one of the same name; a group without id is given the next one.
     *
     * @return the group as stored
     */
    public Group save(Group group) {
        Group stored = withId(group);
        groups.put(stored.getName().toLowerCase(), stored);
        return stored;
    }

    /**
     * Creates the group and adds the users to it.
     */
    public Group createGroupWithUsers(GroupSpec spec, Set<String> usernames) {
        if (StringUtils.isBlank(spec.getName())) {
            throw new BadRequestException("Group name is required");
        }
        long now = ClockUtils.epochMillis();
        Group group = withId(Group.builder().name(spec.getName()).description(spec.getDescription()).autoJoin(spec.isAutoJoin())
                .externalId(spec.getExternalId()).realm(spec.getRealm() == null ? Realm.INTERNAL : spec.getRealm())
                .realmAttributes(spec.getRealmAttributes()).created(now).modified(now).customData(toCustomData(spec.getCustomData())).build());
        if (groups.putIfAbsent(spec.getName().toLowerCase(), group) != null) {
            throw new ClientErrorException("Group '" + spec.getName() + "' already exists", Response.Status.CONFLICT);
        }
        if (usernames != null) {
            usernames.forEach(username -> join(usersService.findByUsername(username), group));
        }
        return group;
    }

    /**
     * @throws NotFoundException when there is no such group
     */
    public Group findByNameAnonymous(String name) {
        return Optional.ofNullable(name == null ? null : groups.get(name.toLowerCase()))
                .orElseThrow(() -> new NotFoundException("Group '" + name + "' not found"));
    }

    /**
     * Deletes the group and takes its members out of it.
     *
     * @throws NotFoundException when there is no such group
     */
    public void deleteAnonymous(String name) {
        Group group = findByNameAnonymous(name);
        groups.remove(group.getName().toLowerCase());
        usersService.findUsersByGroupAnonymous(group).forEach(username -> leave(usersService.findByUsername(username), group));
    }

    /**
     * A page of the groups whose name holds the pattern (ignoring case), in name order; the cursor
     * is the last name of the page before. An empty or null set of ids keeps every group, else only
     * the groups of these ids. The page's cursor is null when no group follows it.
     *
     * @param withPermissions whether the records are to carry the names of the groups' permissions
     *                        (not the internal ones)
     */
    public GroupsWithPermissions findByNamePatterAnonymous(String namePattern, boolean descendingOrder, String cursor, int limit,
                                                           boolean withPermissions, Set<Long> groupIds) {
        String pattern = StringUtils.isEmpty(namePattern) ? null : namePattern.toLowerCase();
        String after = cursor == null ? null : cursor.toLowerCase();
        Comparator<Map.Entry<String, Group>> order = Map.Entry.comparingByKey();
        List<Group> found = groups.entrySet().stream()
                .filter(entry -> after == null || (descendingOrder ? entry.getKey().compareTo(after) < 0 : entry.getKey().compareTo(after) > 0))
                .filter(entry -> pattern == null || entry.getKey().contains(pattern))
                .filter(entry -> groupIds == null || groupIds.isEmpty() || groupIds.contains(entry.getValue().getId()))
                .sorted(descendingOrder ? order.reversed() : order)
                .limit(limit + 1L)
                .map(Map.Entry::getValue)
                .toList();
        List<Group> page = found.size() > limit ? found.subList(0, limit) : found;
        String nextCursor = found.size() > limit ? page.getLast().getName() : null;
        return new GroupsWithPermissions(page.stream().map(group -> toRecord(group, withPermissions)).toList(), nextCursor);
    }

    /**
     * A page of the groups that pass the filter, in name order; the cursor is the last name of the
     * page before, and the page's cursor is null when no group follows it. A limit of 0 or less is
     * no limit.
     *
     * @param withPermissions whether the records are to carry the names of the groups' permissions
     *                        (not the internal ones)
     */
    public GroupsWithPermissions findByFilter(GroupsFilterSpec filter, boolean descendingOrder, String cursor, int limit, boolean withPermissions) {
        String pattern = StringUtils.isEmpty(filter.getName()) ? null : filter.getName().toLowerCase();
        String after = cursor == null ? null : cursor.toLowerCase();
        Comparator<Map.Entry<String, Group>> order = Map.Entry.comparingByKey();
        List<Group> found = groups.entrySet().stream()
                .filter(entry -> after == null || (descendingOrder ? entry.getKey().compareTo(after) < 0 : entry.getKey().compareTo(after) > 0))
                .filter(entry -> pattern == null || entry.getKey().contains(pattern))
                .filter(entry -> filter.getAutoJoin() == null || filter.getAutoJoin() == entry.getValue().isAutoJoin())
                .filter(entry -> filter.getExternal() == null || filter.getExternal() == isExternal(entry.getValue()))
                .filter(entry -> !filter.isOnlyAdmin() || isAdmin(entry.getValue()))
                .sorted(descendingOrder ? order.reversed() : order)
                .map(Map.Entry::getValue)
                .toList();
        List<Group> page = limit > 0 && found.size() > limit ? found.subList(0, limit) : found;
        String nextCursor = page.size() < found.size() ? page.getLast().getName() : null;
        return new GroupsWithPermissions(page.stream().map(group -> toRecord(group, withPermissions)).toList(), nextCursor);
    }

    /**
     * The names of the groups whose custom data holds every entry of the map: the key itself, or
     * without exactKeyMatch a key that begins with it, with the value.
     */
    public Set<String> findGroupsNameByCustomData(Map<String, String> customData, boolean exactKeyMatch) {
        return groups.values().stream()
                .filter(group -> customData.entrySet().stream().allMatch(wanted -> group.getCustomData() != null
                        && group.getCustomData().toMap().entrySet().stream().anyMatch(datum -> Objects.equals(wanted.getValue(), datum.getValue().getValue())
                        && (exactKeyMatch ? datum.getKey().equals(wanted.getKey()) : datum.getKey().startsWith(wanted.getKey())))))
                .map(Group::getName)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public Set<String> findAllAutoJoinGroupNames() {
        return groups.values().stream().filter(Group::isAutoJoin).map(Group::getName).collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * Replaces the group as {@link #replaceGroupAnonymous} does, and makes these users, and no
     * others, its members (null keeps the members).
     *
     * @throws NotFoundException when the group, or one of the users, does not exist
     */
    public Group replaceWithMembers(GroupSpec spec, Set<String> usernames) {
        Set<String> members = usernames == null ? null : usernames.stream().map(UsersUtil::lowerTrimUsername).collect(Collectors.toSet());
        findByNameAnonymous(spec.getName());
        if (members != null) {
            members.forEach(usersService::findByUsername);
        }
        Group group = replaceGroupAnonymous(spec);
        if (members != null) {
            usersService.findUsersByGroupAnonymous(group).stream()
                    .filter(username -> !members.contains(UsersUtil.lowerTrimUsername(username)))
                    .map(usersService::findByUsername)
                    .forEach(user -> leave(user, group));
            members.stream().map(usersService::findByUsername)
                    .filter(user -> user.getGroups().stream().noneMatch(userGroup -> userGroup.getName().equalsIgnoreCase(group.getName())))
                    .forEach(user -> join(user, group));
        }
        return group;
    }

    /**
     * Deletes the groups as {@link #deleteAnonymous} does, for an admin; none is deleted when one of
     * them does not exist.
     *
     * @throws NotFoundException when there is no group of one of the names
     */
    public void delete(List<String> names) {
        authorizationService.assertAdmin();
        names.forEach(this::findByNameAnonymous);
        names.stream().map(String::toLowerCase).distinct().forEach(this::deleteAnonymous);
    }

    /**
     * Replaces the fields of the group of the spec's name with the spec's; its id, members and
     * creation time stay, and so does its realm when the spec has none.
     *
     * @throws NotFoundException when there is no such group
     */
    public Group replaceGroupAnonymous(GroupSpec spec) {
        Group group = findByNameAnonymous(spec.getName());
        return save(group.toBuilder().description(spec.getDescription()).autoJoin(spec.isAutoJoin()).externalId(spec.getExternalId())
                .realm(spec.getRealm() == null ? group.getRealm() : spec.getRealm()).realmAttributes(spec.getRealmAttributes())
                .customData(toCustomData(spec.getCustomData())).modified(ClockUtils.epochMillis()).build());
    }

    /**
     * Adds the users to add to the group and takes those to remove out of it (a user not in it is
     * no error).
     *
     * @return the names of the group's members after the change
     * @throws NotFoundException when the group, or a user to add or remove, does not exist
     */
    public Set<String> manageMembersAnonymous(String groupName, UpdateGroupMembersRequest request) {
        Group group = findByNameAnonymous(groupName);
        List<User> added = request.getAdd().stream().map(usersService::findByUsername).toList();
        List<User> removed = request.getRemove().stream().map(usersService::findByUsername).toList();
        added.stream()
                .filter(user -> user.getGroups().stream().noneMatch(userGroup -> userGroup.getName().equalsIgnoreCase(group.getName())))
                .forEach(user -> join(user, group));
        removed.forEach(user -> leave(user, group));
        return usersService.findUsersByGroupAnonymous(group);
    }

    /**
     * Moves the groups of one realm to another.
     *
     * @return how many groups were moved
     */
    public int updateRealms(Realm oldRealm, Realm newRealm) {
        AtomicLong updated = new AtomicLong();
        groups.replaceAll((key, group) -> {
            if (group.getRealm() != oldRealm) {
                return group;
            }
            updated.incrementAndGet();
            return group.toBuilder().realm(newRealm).modified(ClockUtils.epochMillis()).build();
        });
        return updated.intValue();
    }

    private GroupWithPermissions toRecord(Group group, boolean withPermissions) {
        List<String> permissions = !withPermissions ? List.of() : permissionsService.findPermissionsByGroupNames(List.of(group.getName())).stream()
                .filter(permission -> !ProjectPermissionUtils.isInternalPermission(permission))
                .map(Permission::getName).sorted().toList();
        return new GroupWithPermissions(group.getName(), group.isAutoJoin(), isAdmin(group), isExternal(group), permissions);
    }

    /**
     * Whether the group's custom data gives its members admin privileges.
     */
    public static boolean isAdmin(Group group) {
        CustomDatum admin = group.getCustomData() == null ? null : group.getCustomData().get(UsersUtil.BuiltInUserProperty.artifactory_admin.name());
        return admin != null && Boolean.parseBoolean(admin.getValue());
    }

    /**
     * Adds the group to the user's groups.
     */
    private void join(User user, Group group) {
        Set<UserGroup> userGroups = new HashSet<>(user.getGroups());
        userGroups.add(new UserGroup(group.getName()));
        usersService.save(user.toBuilder().groups(userGroups).build());
    }

    /**
     * Takes the group, in any case, out of the user's groups.
     */
    private void leave(User user, Group group) {
        usersService.save(user.toBuilder().groups(user.getGroups().stream()
                .filter(userGroup -> !userGroup.getName().equalsIgnoreCase(group.getName())).collect(Collectors.toSet())).build());
    }

    /**
     * Custom data of plain values, neither sensitive nor cluster-local; empty for null.
     */
    private static CustomData toCustomData(Map<String, String> values) {
        Map<String, CustomDatum> customData = new LinkedHashMap<>();
        if (values != null) {
            values.forEach((key, value) -> customData.put(key, new CustomDatum(value, false, false)));
        }
        return new CustomData(customData);
    }

    private static boolean isExternal(Group group) {
        return group.getRealm() != null && group.getRealm() != Realm.INTERNAL;
    }

    private Group withId(Group group) {
        Group stored = group.getId() == 0 ? group.toBuilder().id(lastId.incrementAndGet()).build() : group;
        lastId.accumulateAndGet(stored.getId(), Math::max);
        return stored;
    }
}
