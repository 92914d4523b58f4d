package org.jalrenor.access.server.service.permission.v2;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.EffectivePermissions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.AntPathMatcher;

/**
 * The permissions: each names the actions that users and groups have on the targets of its
 * resources, one resource per resource type. Kept in memory, in name order. User names are
 * compared lower-cased and trimmed, group names as they are. The user {@value #SUPER_USER} is
 * never shown in a permission and may not be given one.
 */
@Service
public class PermissionsService {

    static final String SUPER_USER = "super";

    private final ConcurrentSkipListMap<String, Permission> permissions = new ConcurrentSkipListMap<>();
    private final AtomicLong lastUpdated = new AtomicLong(ClockUtils.epochMillis());
    private final AuthenticationService authenticationService;
    private final UsersService usersService;
    private final AntPathMatcher pathMatcher = new AntPathMatcher();

    public PermissionsService(AuthenticationService authenticationService, @Lazy UsersService usersService) {
        this.authenticationService = authenticationService;
        this.usersService = usersService;
    }

    /**
     * @throws ClientErrorException (409) when a permission of the name exists
     */
    public Permission create(PermissionSpec spec) {
        ArgUtils.requireNonBlank(spec.getName(), "Invalid input, Name cannot be empty");
        long now = ClockUtils.epochMillis();
        String principal = loggedInName();
        Permission permission = Permission.builder()
                .name(spec.getName())
                .description(spec.getDescription())
                .resources(withTypes(spec.getResources()))
                .createdBy(principal)
                .modifiedBy(principal)
                .created(now)
                .modified(now)
                .build();
        if (permissions.putIfAbsent(permission.getName(), permission) != null) {
            throw new ClientErrorException("Permission '" + spec.getName() + "' already exists", Response.Status.CONFLICT);
        }
        touch();
        return permission;
    }

    /**
     * Up to limit names in name order, after the cursor (the last name of the page before) when
     * one is given.
     */
    public List<String> findAllNames(int limit, String cursor) {
        Collection<String> names = StringUtils.isEmpty(cursor) ? permissions.keySet() : permissions.tailMap(cursor, false).keySet();
        return names.stream().limit(limit).toList();
    }

    /**
     * @throws NotFoundException when there is no permission of the name
     */
    public Permission findPermissionByPermName(String name) {
        Permission permission = permissions.get(name);
        if (permission == null) {
            throw new NotFoundException("Permission '" + name + "' not found");
        }
        return permission;
    }

    /**
     * @throws NotFoundException when there is no permission of the name, or it has no resource of the type
     */
    public Resource findPermissionResourceByNameAndResourceType(String name, String resourceType) {
        Resource resource = findPermissionByPermName(name).getResources().get(resourceType);
        if (resource == null) {
            throw new NotFoundException("Permission '" + name + "' has no resource of type '" + resourceType + "'");
        }
        return resource;
    }

    /**
     * Puts each resource in place of the permission's resource of its type.
     *
     * @throws NotFoundException when there is no permission of the name
     */
    public void upsertPermissionResources(String name, List<Resource> resources) {
        update(name, permission -> {
            Map<String, Resource> updated = new LinkedHashMap<>(permission.getResources());
            resources.forEach(resource -> updated.put(resource.getResourceType(), resource));
            return permission.toBuilder().resources(updated).build();
        });
    }

    /**
     * Removes the permission's resources of these types; types it does not have are passed over.
     *
     * @throws NotFoundException when there is no permission of the name
     */
    public void deletePermissionResourcesTypeByName(String name, List<String> resourceTypes) {
        update(name, permission -> {
            Map<String, Resource> updated = new LinkedHashMap<>(permission.getResources());
            resourceTypes.forEach(updated::remove);
            return permission.toBuilder().resources(updated).build();
        });
    }

    /**
     * Names with no permission are passed over.
     */
    public void deletePermissionsByNames(Set<String> names) {
        boolean removed = false;
        for (String name : names) {
            removed |= permissions.remove(name) != null;
        }
        if (removed) {
            touch();
        }
    }

    /**
     * The time of the last change to any permission, legacy ones included, in epoch millis; the
     * start of the server before the first.
     */
    public long permissionsLastUpdated() {
        return lastUpdated.get();
    }

    /**
     * Marks a change to the permissions now.
     */
    public void touch() {
        lastUpdated.set(ClockUtils.epochMillis());
    }

    /**
     * Every permission, in name order.
     */
    public Collection<Permission> findAll() {
        return List.copyOf(permissions.values());
    }

    /**
     * Stores the permission as it is, replacing one of the same name.
     */
    public Permission save(Permission permission) {
        permissions.put(permission.getName(), permission);
        touch();
        return permission;
    }

    /**
     * Replaces the permissions with these, as an import of an export does.
     */
    public synchronized void importPermissions(Collection<Permission> imported) {
        permissions.clear();
        touch();
        imported.forEach(this::save);
    }

    /**
     * The permissions that give one of the users an action.
     */
    public Collection<Permission> findPermissionsByUserNames(List<String> usernames) {
        Set<String> names = usernames.stream().map(UsersUtil::lowerTrimUsername).collect(Collectors.toSet());
        return findWhereAny(actions -> actions.getUsers().keySet().stream().map(UsersUtil::lowerTrimUsername).anyMatch(names::contains));
    }

    /**
     * The permissions that give one of the groups an action.
     */
    public Collection<Permission> findPermissionsByGroupNames(List<String> groupNames) {
        return findWhereAny(actions -> groupNames.stream().anyMatch(actions.getGroups()::containsKey));
    }

    /**
     * Whether the user and the groups together have every one of the actions on the resource of
     * the internal permission.
     */
    public boolean hasInternalPermission(String username, List<String> groupNames, String permissionName, String resourceType, Set<Action> actions) {
        Permission permission = permissions.get(permissionName);
        Resource resource = permission == null ? null : permission.getResources().get(resourceType);
        if (resource == null) {
            return false;
        }
        return principalActions(resource.getActions(), username, groupNames).containsAll(actions);
    }

    /**
     * Gives the user or group the actions on the resource of the internal permission, beside those
     * it has; the permission and its resource are made when missing.
     */
    public void addPermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType,
                                                         String permissionName, String resourceType, Set<Action> actions) {
        long now = ClockUtils.epochMillis();
        String principal = loggedInName();
        permissions.compute(permissionName, (name, permission) -> {
            Permission current = permission != null ? permission : Permission.builder().name(name)
                    .createdBy(principal).created(now).build();
            Resource resource = current.getResources().getOrDefault(resourceType, Resource.builder().resourceType(resourceType).build());
            Resource updated = resource.toBuilder().actions(withPrincipal(resource.getActions(), principalName, principalType,
                    existing -> Stream.concat(existing.stream(), actions.stream()).collect(Collectors.toSet()))).build();
            Map<String, Resource> resources = new LinkedHashMap<>(current.getResources());
            resources.put(resourceType, updated);
            return current.toBuilder().resources(resources).modifiedBy(principal).modified(now).build();
        });
        touch();
    }

    /**
     * Takes from the user or group every action on the resource of the internal permission.
     */
    public void deletePermissionActionForInternalPermission(String principalName, PermissionPrincipalType principalType,
                                                            String permissionName, String resourceType) {
        long now = ClockUtils.epochMillis();
        String principal = loggedInName();
        permissions.computeIfPresent(permissionName, (name, permission) -> {
            Resource resource = permission.getResources().get(resourceType);
            if (resource == null) {
                return permission;
            }
            Map<String, Resource> resources = new LinkedHashMap<>(permission.getResources());
            resources.put(resourceType, resource.toBuilder()
                    .actions(withPrincipal(resource.getActions(), principalName, principalType, existing -> null)).build());
            return permission.toBuilder().resources(resources).modifiedBy(principal).modified(now).build();
        });
        touch();
    }

    /**
     * The permission without the super user in any of its resources.
     */
    public Permission filterSuperUser(Permission permission) {
        return permission.toBuilder().resources(permission.getResources().entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> removeSuperFromResource(entry.getValue()), (left, right) -> left,
                        LinkedHashMap::new))).build();
    }

    /**
     * The resource without the super user among its users.
     */
    public Resource removeSuperFromResource(Resource resource) {
        Map<String, Set<Action>> users = resource.getActions().getUsers().entrySet().stream()
                .filter(entry -> !isSuperUser(entry.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> left, LinkedHashMap::new));
        return resource.toBuilder().actions(resource.getActions().toBuilder().users(users).build()).build();
    }

    /**
     * @throws BadRequestException when the resource gives the super user an action
     */
    public void assertNoSuperUser(Resource resource) {
        assertNoSuperUser(resource.getActions());
    }

    /**
     * @throws BadRequestException when the actions give the super user an action
     */
    public void assertNoSuperUser(Actions actions) {
        if (actions.getUsers().keySet().stream().anyMatch(PermissionsService::isSuperUser)) {
            throw new BadRequestException("Invalid input, the user '" + SUPER_USER + "' cannot be given permissions");
        }
    }

    /**
     * Up to limit permissions (all with a limit of 0 or less) whose name holds the query (any case;
     * all without a query), in name order, after the cursor (the last name of the page before) when
     * one is given.
     */
    public List<Permission> findPermissionsByPattern(String query, boolean descendingOrder, String cursor, int limit) {
        return page(permissions.values().stream(), query, descendingOrder, cursor, limit);
    }

    /**
     * As {@link #findPermissionsByPattern}, among the permissions that the user may manage: a
     * resource of them gives MANAGE to the user, to one of its groups, or to one of the additional
     * groups.
     */
    public List<Permission> findUserManagePermissions(String username, Set<String> additionalGroups, String query,
                                                      boolean descendingOrder, String cursor, int limit) {
        Set<String> groupNames = groupsOf(username, additionalGroups);
        return page(permissions.values().stream().filter(permission -> canManage(permission, username, groupNames)),
                query, descendingOrder, cursor, limit);
    }

    /**
     * Whether the user may manage a resource of some permission: one gives MANAGE to the user, to
     * one of its groups, or to one of the additional groups.
     */
    public boolean hasManagePermission(String username, Set<String> additionalGroups) {
        Set<String> groupNames = groupsOf(username, additionalGroups);
        return permissions.values().stream().anyMatch(permission -> canManage(permission, username, groupNames));
    }

    /**
     * Replaces the description and the resources of the permission with those of the spec: the
     * resources of types the spec does not name are removed.
     *
     * @throws NotFoundException when the permission no longer exists
     */
    public void upsertAndDeleteMissingPermissionResources(Permission permission, PermissionSpec spec) {
        update(permission.getName(), stored -> stored.toBuilder()
                .description(spec.getDescription())
                .resources(withTypes(spec.getResources()))
                .build());
    }

    /**
     * Sets, on the permission's resource of each type, the actions of each user and group named: an
     * empty set of actions removes the user or group; the others keep theirs.
     *
     * @throws NotFoundException when there is no permission of the name, or it has no resource of a type
     */
    public void replacePermissionActionsForManager(String name, Map<String, Actions> actionsByResourceType) {
        update(name, permission -> {
            Map<String, Resource> resources = new LinkedHashMap<>(permission.getResources());
            actionsByResourceType.forEach((resourceType, actions) -> {
                Resource resource = resources.get(resourceType);
                if (resource == null) {
                    throw new NotFoundException("Permission '" + name + "' has no resource of type '" + resourceType + "'");
                }
                Actions updated = resource.getActions();
                for (Map.Entry<String, Set<Action>> user : actions.getUsers().entrySet()) {
                    updated = withPrincipal(updated, user.getKey(), PermissionPrincipalType.USER, existing -> emptyToNull(user.getValue()));
                }
                for (Map.Entry<String, Set<Action>> group : actions.getGroups().entrySet()) {
                    updated = withPrincipal(updated, group.getKey(), PermissionPrincipalType.GROUP, existing -> emptyToNull(group.getValue()));
                }
                resources.put(resourceType, resource.toBuilder().actions(updated).build());
            });
            return permission.toBuilder().resources(resources).build();
        });
    }

    /**
     * The permissions whose resource of the type covers the path subResource of the target: the
     * target is one of the resource's targets, and the path (blank or "/" meaning the whole target)
     * matches one of its include patterns (none meaning all) and none of its exclude patterns
     * (Ant-style: {@code *}, {@code **}, {@code ?}). The users' and groups' actions are joined over
     * these permissions; the super user is left out. Local and other targets are treated alike.
     */
    public EffectivePermissions getEffectivePermissions(String target, String subResource, String resourceType, boolean isLocalRepo) {
        List<Permission> covering = permissions.values().stream()
                .filter(permission -> {
                    Resource resource = permission.getResources().get(resourceType);
                    return resource != null && covers(resource.getTargets().get(target), subResource);
                })
                .map(this::filterSuperUser)
                .toList();
        Map<String, Set<Action>> users = new LinkedHashMap<>();
        Map<String, Set<Action>> groups = new LinkedHashMap<>();
        covering.forEach(permission -> {
            Actions actions = permission.getResources().get(resourceType).getActions();
            actions.getUsers().forEach((user, granted) -> users.computeIfAbsent(user, key -> new HashSet<>()).addAll(granted));
            actions.getGroups().forEach((group, granted) -> groups.computeIfAbsent(group, key -> new HashSet<>()).addAll(granted));
        });
        return EffectivePermissions.builder().permissions(covering).usersToActions(users).groupsToActions(groups).build();
    }

    private boolean covers(TargetPatterns patterns, String subResource) {
        if (patterns == null) {
            return false;
        }
        String path = StringUtils.strip(StringUtils.defaultString(subResource), "/");
        if (path.isEmpty()) {
            return true;
        }
        Set<String> includes = patterns.getIncludePatterns() == null ? Set.of() : patterns.getIncludePatterns();
        Set<String> excludes = patterns.getExcludePatterns() == null ? Set.of() : patterns.getExcludePatterns();
        return (includes.isEmpty() || includes.stream().anyMatch(pattern -> pathMatcher.match(pattern, path)))
                && excludes.stream().noneMatch(pattern -> pathMatcher.match(pattern, path));
    }

    private static Set<Action> emptyToNull(Set<Action> actions) {
        return actions == null || actions.isEmpty() ? null : Set.copyOf(actions);
    }

    private List<Permission> page(Stream<Permission> candidates, String query, boolean descendingOrder, String cursor, int limit) {
        String lowerQuery = StringUtils.lowerCase(query);
        Comparator<String> order = descendingOrder ? Comparator.<String>reverseOrder() : Comparator.<String>naturalOrder();
        Stream<Permission> page = candidates
                .filter(permission -> StringUtils.isEmpty(lowerQuery) || permission.getName().toLowerCase().contains(lowerQuery))
                .filter(permission -> StringUtils.isEmpty(cursor) || order.compare(permission.getName(), cursor) > 0)
                .sorted(Comparator.comparing(Permission::getName, order));
        return (limit > 0 ? page.limit(limit) : page).toList();
    }

    /**
     * The user's stored groups (none when there is no such user) and the additional groups.
     */
    private Set<String> groupsOf(String username, Set<String> additionalGroups) {
        Set<String> groupNames = new HashSet<>(additionalGroups == null ? Set.of() : additionalGroups);
        usersService.findOptionalUser(username)
                .filter(user -> user.getGroups() != null)
                .ifPresent(user -> user.getGroups().forEach(group -> groupNames.add(group.getName())));
        return groupNames;
    }

    private static boolean canManage(Permission permission, String username, Set<String> groupNames) {
        return permission.getResources().values().stream().map(Resource::getActions)
                .anyMatch(actions -> principalActions(actions, username, groupNames).contains(Action.MANAGE));
    }

    /**
     * The actions the resource gives the user or one of the groups; the user's name is compared
     * lower-cased and trimmed.
     */
    public static Set<Action> principalActions(Actions actions, String username, Collection<String> groupNames) {
        String name = UsersUtil.lowerTrimUsername(username);
        Set<Action> granted = actions.getUsers().entrySet().stream()
                .filter(entry -> UsersUtil.lowerTrimUsername(entry.getKey()).equals(name))
                .flatMap(entry -> entry.getValue().stream())
                .collect(Collectors.toCollection(HashSet::new));
        groupNames.stream().map(actions.getGroups()::get).filter(Objects::nonNull).forEach(granted::addAll);
        return granted;
    }

    private Collection<Permission> findWhereAny(Predicate<Actions> predicate) {
        return permissions.values().stream()
                .filter(permission -> permission.getResources().values().stream().map(Resource::getActions).anyMatch(predicate))
                .toList();
    }

    private void update(String name, UnaryOperator<Permission> change) {
        long now = ClockUtils.epochMillis();
        String principal = loggedInName();
        Permission updated = permissions.computeIfPresent(name, (key, permission) ->
                change.apply(permission).toBuilder().modifiedBy(principal).modified(now).build());
        if (updated == null) {
            throw new NotFoundException("Permission '" + name + "' not found");
        }
        touch();
    }

    /**
     * The principal's entry of the actions changed: the function gets its actions (empty when it
     * has none) and answers the new ones, null to remove the entry.
     */
    private static Actions withPrincipal(Actions actions, String principalName, PermissionPrincipalType principalType,
                                         UnaryOperator<Set<Action>> change) {
        boolean user = principalType == PermissionPrincipalType.USER;
        String key = user ? UsersUtil.lowerTrimUsername(principalName) : principalName;
        Map<String, Set<Action>> entries = new LinkedHashMap<>(user ? actions.getUsers() : actions.getGroups());
        Set<Action> existing = new HashSet<>();
        List<String> stored = entries.keySet().stream()
                .filter(name -> user ? UsersUtil.lowerTrimUsername(name).equals(key) : name.equals(key)).toList();
        stored.forEach(name -> existing.addAll(entries.remove(name)));
        Set<Action> changed = change.apply(existing);
        if (changed != null) {
            entries.put(key, changed);
        }
        return user ? actions.toBuilder().users(entries).build() : actions.toBuilder().groups(entries).build();
    }

    /**
     * Each resource takes the resource type of its key; none for null.
     */
    private static Map<String, Resource> withTypes(Map<String, Resource> resources) {
        Map<String, Resource> typed = new LinkedHashMap<>();
        if (resources != null) {
            resources.forEach((type, resource) -> typed.put(type, resource.toBuilder().resourceType(type).build()));
        }
        return typed;
    }

    private static boolean isSuperUser(String username) {
        return SUPER_USER.equalsIgnoreCase(StringUtils.trim(username));
    }

    private String loggedInName() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        return principal == null ? null : principal.getName();
    }
}
