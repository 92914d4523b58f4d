/*
 * Keeps the global roles in a concurrent map keyed by lower-cased name. The constructor seeds it
 * with the predefined project admin role, which gets one full mask in each global environment.
 * Lookups, creation, edits and deletes all go through the same key, so two names that differ only
 * in case collide. Edits and deletes first pass custom, which refuses unknown and predefined
 * roles. Creation stores every new role as custom, and import replaces the whole map.
 */
package org.jalrenor.access.server.service.projects;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentRoleEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The global roles, usable in every project, kept in memory. The predefined role "Project Admin"
 * may do everything in the global environments, and can be neither changed nor deleted.
 */
@Primary
@Service
public class RolesService {

    /**
     * A concurrent map, so getRoles and lookups can read while a writer changes it.
     */
    private final Map<String, RoleEntity> roles = new ConcurrentHashMap<>();

    public RolesService() {
        // One mask built from every RoleActions value, so the admin role is granted all of them.
        long allActions = EnvironmentRoleEntity.fromRoleActionsList(Arrays.asList(RoleActions.values()));
        // One entry per global environment, each given that same full mask.
        List<EnvironmentRoleEntity> environments = EnvironmentsService.GLOBAL_ENVIRONMENTS.stream()
                .map(environment -> EnvironmentRoleEntity.builder().id(environment).mask(allActions).build()).toList();
        roles.put(key(ProjectService.PROJECT_ADMIN_ROLE), RoleEntity.builder().name(ProjectService.PROJECT_ADMIN_ROLE)
                .description("Manages the project").type(RoleType.PREDEFINED).environmentActions(environments).build());
    }

    public RolesEntity getRoles() {
        // A copy of the values, so later additions or removals in the map do not show in the
        // returned list.
        return new RolesEntity(new ArrayList<>(roles.values()));
    }

    /**
     * Replaces the roles with these, as an import of an export does.
     */
    public synchronized void importRoles(List<RoleEntity> imported) {
        // Built aside first, so a later imported role whose name differs only in case replaces an
        // earlier one.
        Map<String, RoleEntity> replacement = new HashMap<>();
        imported.forEach(role -> replacement.put(key(role.getName()), role));
        // Adding before removing means a reader briefly sees old and new roles together, not an
        // empty map. Roles absent from the import are dropped, the predefined admin included.
        roles.putAll(replacement);
        roles.keySet().retainAll(replacement.keySet());
    }

    public Optional<RoleEntity> getRoleAnonymous(String roleName, boolean includeProjectRoles) {
        // A null name gives an empty Optional instead of reaching key, which would throw on null.
        return Optional.ofNullable(roleName == null ? null : roles.get(key(roleName)));
    }

    /**
     * @return the role as stored
     */
    public synchronized RoleEntity createRole(RoleEntity role) {
        if (StringUtils.isBlank(role.getName())) {
            throw new BadRequestException("Role name is required");
        }
        // Whatever type the caller sent, the stored copy is custom, so it can later be edited and
        // deleted.
        RoleEntity stored = role.toBuilder().type(RoleType.CUSTOM).build();
        // putIfAbsent checks and inserts in one step, so Dev conflicts with an existing dev.
        if (roles.putIfAbsent(key(role.getName()), stored) != null) {
            throw new ClientErrorException("Role '" + role.getName() + "' already exists", Response.Status.CONFLICT);
        }
        return stored;
    }

    /**
     * @return the role as stored
     */
    public RoleEntity editRole(RoleEntity role) {
        RoleEntity current = custom(role.getName());
        // Keeps the stored spelling of the name: editing dev as DEV leaves the name dev.
        RoleEntity stored = role.toBuilder().name(current.getName()).type(RoleType.CUSTOM).build();
        roles.put(key(role.getName()), stored);
        return stored;
    }

    public void deleteRole(String roleName) {
        // Called only for its checks, so an unknown or predefined role throws before anything is
        // removed.
        custom(roleName);
        roles.remove(key(roleName));
    }

    private RoleEntity custom(String roleName) {
        RoleEntity role = getRoleAnonymous(roleName, false).orElseThrow(() -> new RoleNotFoundException("Role " + roleName + " not found"));
        if (role.getType() == RoleType.PREDEFINED) {
            throw new BadRequestException("The predefined role " + roleName + " cannot be changed");
        }
        return role;
    }

    /**
     * Lower case in the default locale; a null name throws NullPointerException.
     */
    private static String key(String roleName) {
        return roleName.toLowerCase();
    }
}
