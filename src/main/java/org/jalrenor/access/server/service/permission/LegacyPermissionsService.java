package org.jalrenor.access.server.service.permission;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.Permission;
import org.jalrenor.access.server.model.PermissionAction;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.model.v2.permission.TargetPatterns;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.permissions.ProjectPermissionUtils;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ClockUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * The legacy (v1) permissions of users and groups on resources: each gives actions on the resource
 * of one type that a service keeps under the display name. They are kept in memory, by name; a
 * resource type and display name belong to one permission at most. User names are compared
 * lower-cased and trimmed, group names as they are.
 * <p>
 * The permissions of {@link PermissionsService} show here too, as implicit legacy permissions:
 * one for each target of each of their resources whose type is a {@link ResourceType}, the target
 * as display name. The server's own (internal) permissions, and those of the name of a legacy
 * permission (exported ones), are left out of that view.
 */
@Service
public class LegacyPermissionsService {

    private static final Logger log = LoggerFactory.getLogger(LegacyPermissionsService.class);

    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final PermissionsService permissionsService;
    private final InternalAccessHome home;

    public LegacyPermissionsService(PermissionsService permissionsService, InternalAccessHome home) {
        this.permissionsService = permissionsService;
        this.home = home;
    }

    /**
     * Without a name, the permission gets a new unique one. Without a service id, it is this
     * server's.
     *
     * @throws ClientErrorException (409) when a permission of the name, or of the resource type
     *                              and display name, exists
     * @throws BadRequestException  without a resource type, or with a malformed service id
     */
    public synchronized Permission create(PermissionSpec spec) {
        String name = StringUtils.isBlank(spec.getName()) ? UUID.randomUUID().toString() : spec.getName();
        if (permissions.containsKey(name)) {
            throw new ClientErrorException("Permission '" + name + "' already exists", Response.Status.CONFLICT);
        }
        long now = ClockUtils.epochMillis();
        return store(Permission.builder().name(name).serviceId(ownServiceId()).created(now).build(), spec);
    }

    /**
     * @throws NotFoundException when there is no permission of the name
     */
    public Permission findPermissionByName(String name) {
        Permission permission = name == null ? null : permissions.get(name);
        if (permission == null) {
            throw new NotFoundException("Permission '" + name + "' not found");
        }
        return permission;
    }

    /**
     * Replaces the permission of the spec's name, or without a name the one of its resource type
     * and display name. The display name, resource type and service id are kept when the spec has
     * none; the custom data and actions are the spec's.
     *
     * @throws NotFoundException when there is no such permission
     */
    public synchronized Permission replace(PermissionSpec spec) {
        Permission existing = StringUtils.isBlank(spec.getName()) && spec.getResourceType() != null
                ? findByResourceTypeAndDisplayName(spec.getResourceType(), spec.getDisplayName())
                : findPermissionByName(spec.getName());
        return store(existing, spec);
    }

    /**
     * @throws NotFoundException when there is no permission of the name
     */
    public synchronized void deletePermissionByName(String name) {
        permissions.remove(findPermissionByName(name).getName());
        permissionsService.touch();
    }

    /**
     * @throws NotFoundException when no permission has the resource type and display name
     */
    public Permission findByResourceTypeAndDisplayName(ResourceType resourceType, String displayName) {
        return findExplicit(permission -> permission.getResourceType() == resourceType && permission.getDisplayName().equals(displayName))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Permission '" + displayName + "' of resource type '" + resourceType.getKey() + "' not found"));
    }

    /**
     * Replaces the permission of the resource type and display name; it keeps its name.
     *
     * @throws NotFoundException when there is no such permission
     */
    public synchronized Permission replaceByDisplayNameAndResourceType(String displayName, ResourceType resourceType, PermissionSpec spec) {
        return store(findByResourceTypeAndDisplayName(resourceType, displayName), spec);
    }

    /**
     * @throws NotFoundException when no permission has the resource type and display name
     */
    public synchronized void deletePermissionByDisplayNameAndResourceType(String displayName, ResourceType resourceType) {
        permissions.remove(findByResourceTypeAndDisplayName(resourceType, displayName).getName());
        permissionsService.touch();
    }

    /**
     * The stored permissions of the resource type, or all of them for null, in name order.
     */
    public Collection<Permission> findPermissionsByResourceType(ResourceType resourceType) {
        return findExplicit(permission -> resourceType == null || permission.getResourceType() == resourceType).toList();
    }

    /**
     * Replaces the stored permissions with these, as an import of an export does.
     */
    public synchronized void importPermissions(Collection<Permission> imported) {
        permissions.clear();
        imported.forEach(permission -> permissions.put(permission.getName(), permission));
        permissionsService.touch();
    }

    /**
     * The permissions of the resource type that give the user or one of the groups the action (any
     * action for null), the implicit ones too when asked for.
     */
    public Collection<Permission> findPrincipalsPermissionsByResourceType(ResourceType resourceType, org.jalrenor.access.common.Action action,
                                                                          boolean includeImplicit, String username, List<String> groupNames) {
        Predicate<PermissionAction> principal = principals(username == null ? List.of() : List.of(username), groupNames);
        return find(includeImplicit, permission -> permission.getResourceType() == resourceType && permission.getActions().stream()
                .anyMatch(permissionAction -> principal.test(permissionAction) && (action == null || permissionAction.getAction() == action)));
    }

    /**
     * The permissions that give one of the users or one of the groups an action, the implicit
     * ones too when asked for.
     */
    public Collection<Permission> findLegacyPermissionsByUserNamesOrGroupNames(List<String> usernames, List<String> groupNames, boolean includeImplicit) {
        Predicate<PermissionAction> principal = principals(usernames, groupNames);
        return find(includeImplicit, permission -> permission.getActions().stream().anyMatch(principal));
    }

    /**
     * Copies each stored permission to the permissions of {@link PermissionsService}, under its
     * name: one resource of its type, whose one target is its display name. Names already there
     * are passed over.
     */
    public void exportAllLegacyPermissions() {
        Set<String> existing = permissionsService.findAll().stream()
                .map(org.jalrenor.access.server.model.v2.permission.Permission::getName).collect(Collectors.toSet());
        List<Permission> toExport = findExplicit(permission -> !existing.contains(permission.getName())).toList();
        toExport.forEach(permission -> permissionsService.create(org.jalrenor.access.server.service.permission.v2.PermissionSpec.builder()
                .name(permission.getName())
                .description(permission.getDisplayName())
                .resources(Map.of(permission.getResourceType().getKey(), Resource.builder()
                        .resourceType(permission.getResourceType().getKey())
                        .actions(toActions(permission.getActions()))
                        .targets(Map.of(permission.getDisplayName(), TargetPatterns.builder().includePatterns(Set.of())
                                .excludePatterns(Set.of()).includeAttributes(Set.of()).excludeAttributes(Set.of()).build()))
                        .build()))
                .realm("GLOBAL")
                .build()));
        log.info("Exported {} legacy permissions", toExport.size());
    }

    /**
     * Which of the actions some permission, legacy or not, grants the user or one of the groups.
     * The server's own (internal) permissions do not count.
     */
    public Set<Action> hasPermissionActionByGroupNamesOrUser(Collection<String> groupNames, String username, Set<Action> actions) {
        Set<Action> granted = new HashSet<>();
        Predicate<PermissionAction> principal = principals(username == null ? List.of() : List.of(username), groupNames);
        permissions.values().stream().flatMap(permission -> permission.getActions().stream())
                .filter(principal)
                .forEach(permissionAction -> granted.add(Action.valueOf(permissionAction.getAction().name())));
        permissionsService.findAll().stream()
                .filter(permission -> !ProjectPermissionUtils.isInternalPermission(permission))
                .flatMap(permission -> permission.getResources().values().stream())
                .map(Resource::getActions)
                .forEach(resourceActions -> granted.addAll(PermissionsService.principalActions(resourceActions, username, groupNames)));
        return actions.stream().filter(granted::contains).collect(Collectors.toSet());
    }

    /**
     * Puts the existing permission, changed by the spec, in place.
     */
    private Permission store(Permission existing, PermissionSpec spec) {
        ResourceType resourceType = spec.getResourceType() != null ? spec.getResourceType() : existing.getResourceType();
        if (resourceType == null) {
            throw new BadRequestException("Invalid input, the resource type is required");
        }
        String displayName = StringUtils.isNotBlank(spec.getDisplayName()) ? spec.getDisplayName() : existing.getDisplayName();
        if (displayName == null) {
            throw new BadRequestException("Invalid input, the display name is required");
        }
        findExplicit(permission -> permission.getResourceType() == resourceType && permission.getDisplayName().equals(displayName)
                && !permission.getName().equals(existing.getName()))
                .findFirst()
                .ifPresent(other -> {
                    throw new ClientErrorException("Permission '" + displayName + "' of resource type '" + resourceType.getKey()
                            + "' already exists", Response.Status.CONFLICT);
                });
        Permission permission = existing.toBuilder()
                .displayName(displayName)
                .resourceType(resourceType)
                .serviceId(spec.getServiceId() != null ? serviceId(spec.getServiceId()) : existing.getServiceId())
                .customData(spec.getCustomData() != null ? Map.copyOf(spec.getCustomData()) : Map.of())
                .actions(toPermissionActions(spec.getActions()))
                .modified(ClockUtils.epochMillis())
                .build();
        permissions.put(permission.getName(), permission);
        permissionsService.touch();
        return permission;
    }

    private Stream<Permission> findExplicit(Predicate<Permission> predicate) {
        return permissions.values().stream().filter(predicate).sorted(Comparator.comparing(Permission::getName));
    }

    private Collection<Permission> find(boolean includeImplicit, Predicate<Permission> predicate) {
        Stream<Permission> implicit = includeImplicit ? implicitPermissions().filter(predicate) : Stream.empty();
        return Stream.concat(findExplicit(predicate), implicit).toList();
    }

    private Stream<Permission> implicitPermissions() {
        ServiceId serviceId = ownServiceId();
        return permissionsService.findAll().stream()
                .filter(permission -> !ProjectPermissionUtils.isInternalPermission(permission) && !permissions.containsKey(permission.getName()))
                .flatMap(permission -> permission.getResources().values().stream()
                        .flatMap(resource -> resourceType(resource.getResourceType()).stream()
                                .flatMap(resourceType -> resource.getTargets().keySet().stream().sorted()
                                        .map(target -> Permission.builder()
                                                .name(permission.getName())
                                                .displayName(target)
                                                .serviceId(serviceId)
                                                .resourceType(resourceType)
                                                .customData(Map.of())
                                                .actions(toPermissionActions(resource.getActions()))
                                                .created(permission.getCreated())
                                                .modified(permission.getModified())
                                                .implicit(true)
                                                .build()))));
    }

    private static Predicate<PermissionAction> principals(Collection<String> usernames, Collection<String> groupNames) {
        Set<String> users = usernames.stream().map(UsersUtil::lowerTrimUsername).collect(Collectors.toSet());
        return permissionAction -> permissionAction.getPrincipalType() == PermissionPrincipalType.USER
                ? users.contains(UsersUtil.lowerTrimUsername(permissionAction.getPrincipal()))
                : groupNames.contains(permissionAction.getPrincipal());
    }

    private static Set<PermissionAction> toPermissionActions(PermissionActionsSpec spec) {
        Set<PermissionAction> actions = new LinkedHashSet<>();
        if (spec != null) {
            addActions(actions, PermissionPrincipalType.USER, spec.getUserActions());
            addActions(actions, PermissionPrincipalType.GROUP, spec.getGroupActions());
        }
        return Set.copyOf(actions);
    }

    private static void addActions(Set<PermissionAction> actions, PermissionPrincipalType type,
                                   Map<String, List<org.jalrenor.access.common.Action>> principalActions) {
        if (principalActions != null) {
            principalActions.forEach((principal, list) -> {
                if (list != null) {
                    list.stream().filter(Objects::nonNull).forEach(action -> actions.add(new PermissionAction(type, principal, action)));
                }
            });
        }
    }

    private static Set<PermissionAction> toPermissionActions(Actions resourceActions) {
        Set<PermissionAction> actions = new LinkedHashSet<>();
        resourceActions.getUsers().forEach((user, set) -> set.forEach(action ->
                actions.add(new PermissionAction(PermissionPrincipalType.USER, user, org.jalrenor.access.common.Action.valueOf(action.name())))));
        resourceActions.getGroups().forEach((group, set) -> set.forEach(action ->
                actions.add(new PermissionAction(PermissionPrincipalType.GROUP, group, org.jalrenor.access.common.Action.valueOf(action.name())))));
        return Set.copyOf(actions);
    }

    private static Actions toActions(Set<PermissionAction> permissionActions) {
        Map<PermissionPrincipalType, Map<String, Set<Action>>> byType = permissionActions.stream().collect(Collectors.groupingBy(
                PermissionAction::getPrincipalType, Collectors.groupingBy(PermissionAction::getPrincipal,
                        Collectors.mapping(permissionAction -> Action.valueOf(permissionAction.getAction().name()), Collectors.toSet()))));
        return Actions.builder()
                .users(byType.getOrDefault(PermissionPrincipalType.USER, Map.of()))
                .groups(byType.getOrDefault(PermissionPrincipalType.GROUP, Map.of()))
                .build();
    }

    private static Optional<ResourceType> resourceType(String key) {
        return Arrays.stream(ResourceType.values()).filter(type -> type.getKey().equals(key)).findFirst();
    }

    private static ServiceId serviceId(String formattedName) {
        try {
            return ServiceId.fromFormattedName(formattedName);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid input, " + e.getMessage());
        }
    }

    private ServiceId ownServiceId() {
        return ServiceId.fromFormattedName(home.getServiceId());
    }
}
