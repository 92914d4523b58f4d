/*
 * Builds the permission listing shown in the UI for a set of user and group names, and turns two
 * internal permissions (platform auditor and webhook management) on or off for one principal.
 * Listing fetches permissions from PermissionsService, drops internal ones, keeps only the
 * resources where a requested principal has actions, and returns a map from resource type to
 * PermissionResponse entries, with user and group results merged per type. The two toggles share
 * one pattern: read the current state through the matching check method, return if it already
 * matches the flag, otherwise add or delete the internal permission.
 */
package org.jalrenor.access.server.rest.resource.ui;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.model.v2.permission.Resource;
import org.jalrenor.access.server.rest.resource.ui.permission.EffectivePermissions;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionsResponse;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.permissions.ProjectPermissionUtils;
import org.springframework.stereotype.Component;

@Component
public class PermissionsHelper {

    /**
     * Internal permission name checked and written by the platform-auditor toggle, always paired
     * with the "*" resource and the READ action.
     */
    private static final String PLATFORM_AUDITOR_PERMISSION_NAME = "internal:platform-auditor";
    private static final String ALL_RESOURCE_IDENTIFIER = "*";
    /**
     * Internal permission name for webhook management, always paired with the "system" resource
     * and the READ, WRITE, DELETE and EXECUTE actions.
     */
    private static final String WEBHOOK_PERMISSION_NAME = "internal:webhook";
    private static final String WEBHOOK_RESOURCE = "system";

    /**
     * Every lookup and every write in this class goes through this service.
     */
    private final PermissionsService permissionsService;

    public PermissionsHelper(PermissionsService permissionsService) {
        this.permissionsService = permissionsService;
    }

    /**
     * Wraps the merged resource-type map from fetchAndConvertToPermissionResponse in a
     * PermissionsResponse.
     */
    public PermissionsResponse getPermissionsResponse(List<String> users, List<String> groups) {
        return PermissionsResponse.builder().permissions(fetchAndConvertToPermissionResponse(users, groups)).build();
    }

    /**
     * Users and groups are queried and converted separately, because the flag passed to
     * getPrincipalPermissionResponse decides which action map of each resource is read and how
     * isUser is set.
     */
    public Map<String, Set<PermissionResponse>> fetchAndConvertToPermissionResponse(List<String> users, List<String> groups) {
        Collection<Permission> userPerms = this.permissionsService.findPermissionsByUserNames(users);
        Collection<Permission> groupPerms = this.permissionsService.findPermissionsByGroupNames(groups);
        Map<String, Set<PermissionResponse>> usersPermissionsResponse = getPrincipalPermissionResponse(users, userPerms, true);
        Map<String, Set<PermissionResponse>> groupsPermissionsResponse = getPrincipalPermissionResponse(groups, groupPerms, false);

        // Merges the two maps by resource type. For example, users {repo: {A}} and groups {repo:
        // {B}, build: {C}} become {repo: {A, B}, build: {C}}.
        return Stream.of(usersPermissionsResponse, groupsPermissionsResponse)
                .map(Map::entrySet)
                .flatMap(Set::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> {
                    // A merged set is a new HashSet, so the insertion order of the LinkedHashSets
                    // built per resource is lost for any type present on both sides.
                    HashSet<PermissionResponse> combined = new HashSet<>();
                    combined.addAll(left);
                    combined.addAll(right);
                    return combined;
                }));
    }

    /**
     * Writes only on change: if the current state already equals the requested flag, nothing is
     * added or deleted. The current state is read for a user by name, and for a group by passing
     * its name as the only entry in the group list.
     */
    public void updatePlatformAuditor(String principalName, PermissionPrincipalType principalType, boolean isPlatformAuditor) {
        boolean alreadyPlatformAuditor = principalType == PermissionPrincipalType.USER ?
                isPlatformAuditor(principalName, List.of()) :
                isPlatformAuditor("", List.of(principalName));
        if (alreadyPlatformAuditor == isPlatformAuditor) {
            return;
        }

        // Granting writes READ on "*", the same pair isPlatformAuditor checks, so a later call
        // with the same flag returns early.
        if (isPlatformAuditor) {
            permissionsService.addPermissionActionForInternalPermission(
                    principalName, principalType, PLATFORM_AUDITOR_PERMISSION_NAME,
                    ALL_RESOURCE_IDENTIFIER, Set.of(Action.READ)
            );
        } else {
            // Revoking names the permission and resource but no actions.
            permissionsService.deletePermissionActionForInternalPermission(
                    principalName, principalType, PLATFORM_AUDITOR_PERMISSION_NAME, ALL_RESOURCE_IDENTIFIER
            );
        }
    }

    /**
     * The user name and group list go straight to hasInternalPermission. The update method fills
     * only one of them, passing "" or an empty list for the other.
     */
    public boolean isPlatformAuditor(String userName, List<String> groupNames) {
        return permissionsService.hasInternalPermission(
                userName, groupNames, PLATFORM_AUDITOR_PERMISSION_NAME, ALL_RESOURCE_IDENTIFIER, Set.of(Action.READ)
        );
    }

    /**
     * Follows the same read, compare, then add or delete pattern as updatePlatformAuditor. For a
     * group, "" stands in for the user name when the current state is read.
     */
    public void updateManageWebhook(String principalName, PermissionPrincipalType principalType, boolean isManageWebhook) {
        boolean alreadyHasManageWebhook = principalType == PermissionPrincipalType.USER ?
                hasManageWebhook(principalName, List.of()) :
                hasManageWebhook("", List.of(principalName));
        if (alreadyHasManageWebhook == isManageWebhook) {
            return;
        }
        if (isManageWebhook) {
            permissionsService.addPermissionActionForInternalPermission(
                    principalName, principalType, WEBHOOK_PERMISSION_NAME, WEBHOOK_RESOURCE, Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE)
            );
        } else {
            permissionsService.deletePermissionActionForInternalPermission(
                    principalName, principalType, WEBHOOK_PERMISSION_NAME, WEBHOOK_RESOURCE
            );
        }
    }

    /**
     * Asks for the same four actions on "system" that updateManageWebhook grants, so a fresh grant
     * makes this return true and the toggle becomes idempotent.
     */
    public boolean hasManageWebhook(String userName, List<String> groupNames) {
        return permissionsService.hasInternalPermission(
                userName, groupNames, WEBHOOK_PERMISSION_NAME, WEBHOOK_RESOURCE, Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE)
        );
    }

    /**
     * Internal permissions are removed first, so this listing never includes them. Within one
     * permission, resources are keyed by resource type with no merge function, so Collectors.toMap
     * throws IllegalStateException if two kept resources of one permission share a type. Across
     * permissions, equal types are merged into a HashSet.
     */
    private Map<String, Set<PermissionResponse>> getPrincipalPermissionResponse(List<String> principals, Collection<Permission> principalPerms, boolean isUserPrincipal) {
        return principalPerms.stream()
                .filter(Predicate.not(ProjectPermissionUtils::isInternalPermission))
                .map(perm -> perm.getResources().entrySet()
                        .stream()
                        .filter((resource) -> isUserPrincipal ? isResourceContainUserAction(principals, resource) : isResourceContainGroupAction(principals, resource))
                        .map((r) -> createPermissionResponseByResourceTypeAndPrincipal(principals, perm, r.getValue(), isUserPrincipal))
                        .collect(Collectors.toMap(Pair::getLeft, Pair::getRight))
                ).flatMap(input -> input.entrySet().stream())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (left, right) -> {
                    HashSet<PermissionResponse> combined = new HashSet<>();
                    combined.addAll(left);
                    combined.addAll(right);
                    return combined;
                }));
    }

    /**
     * Builds one PermissionResponse per requested principal found in the resource's user or group
     * action map, each with the permission name, the resource targets and that principal's
     * actions. A LinkedHashSet keeps them in the map's iteration order.
     */
    private Pair<String, Set<PermissionResponse>> createPermissionResponseByResourceTypeAndPrincipal(List<String> principals, Permission perm, Resource resource, boolean isUserPrincipal) {
        Stream<Map.Entry<String, Set<Action>>> principalsActions = isUserPrincipal ? getUserActions(principals, resource) : getGroupActions(principals, resource);
        LinkedHashSet<PermissionResponse> responseByResourceType = new LinkedHashSet<>();
        principalsActions.forEach((principalActions) -> {
            PermissionResponse response = PermissionResponse.builder()
                    .permissionName(perm.getName())
                    .targets(resource.getTargets())
                    .effectivePermissions(EffectivePermissions.builder()
                            .principalName(principalActions.getKey())
                            .actions(principalActions.getValue())
                            .isUser(isUserPrincipal)
                            .build())
                    .build();
            responseByResourceType.add(response);
        });
        // The resource type becomes the key under which callers group these responses.
        return Pair.of(resource.getResourceType(), responseByResourceType);
    }

    private Stream<Map.Entry<String, Set<Action>>> getUserActions(List<String> principals, Resource resource) {
        // Keeps only the entries whose principal name appears in the requested list; other
        // principals on the same resource are not reported.
        return resource.getActions().getUsers().entrySet().stream().filter((u) -> principals.contains(u.getKey()));
    }

    private Stream<Map.Entry<String, Set<Action>>> getGroupActions(List<String> principals, Resource resource) {
        return resource.getActions().getGroups().entrySet().stream().filter((u) -> principals.contains(u.getKey()));
    }

    private boolean isResourceContainUserAction(List<String> users, Map.Entry<String, Resource> resource) {
        // True as soon as one requested user is a key of the resource's user action map.
        return users.stream().anyMatch((user) -> resource.getValue().getActions().getUsers().keySet().contains(user));
    }

    private boolean isResourceContainGroupAction(List<String> groups, Map.Entry<String, Resource> resource) {
        return groups.stream().anyMatch((group) -> resource.getValue().getActions().getGroups().keySet().contains(group));
    }
}
