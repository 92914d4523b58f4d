/*
 * Spring component that implements the role mapper with plain builder code. Each method returns
 * null for a null source and copies scalar fields only when they are non-null. Environment and
 * action conversion is delegated to the interface's default methods. It holds no state of its own.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.stereotype.Component;

@Component
public class UiRolesMapperImpl implements UiRolesMapper {

    @Override
    public RoleEntity toRoleEntity(RoleModel projectRole, Map<String, String> envNameMap) {
        if (projectRole == null) {
            return null;
        }

        RoleEntity.RoleEntityBuilder roleEntity = RoleEntity.builder();

        if (projectRole.getName() != null) {
            roleEntity.name(projectRole.getName());
        }
        if (projectRole.getDescription() != null) {
            roleEntity.description(projectRole.getDescription());
        }
        if (projectRole.getType() != null) {
            roleEntity.type(projectRole.getType());
        }
        roleEntity.environmentActions(toEnvironmentEntities(projectRole, envNameMap));

        return roleEntity.build();
    }

    @Override
    public RoleEntity toRoleEntity(UpdateRoleRequest updateRole, String roleName, Map<String, String> envNameMap) {
        // Null is returned only when both the body and the name are missing; the name is always
        // taken from roleName, never from the body.
        if (updateRole == null && roleName == null) {
            return null;
        }

        RoleEntity.RoleEntityBuilder roleEntity = RoleEntity.builder();

        if (updateRole != null) {
            if (updateRole.getDescription() != null) {
                roleEntity.description(updateRole.getDescription());
            }
            if (updateRole.getType() != null) {
                roleEntity.type(updateRole.getType());
            }
        }
        if (roleName != null) {
            roleEntity.name(roleName);
        }
        roleEntity.environmentActions(toEnvironmentEntities(updateRole, envNameMap));

        return roleEntity.build();
    }

    @Override
    public RoleModel toRoleModel(RoleEntity roleEntity, Map<String, String> envIdMap) {
        if (roleEntity == null) {
            return null;
        }

        RoleModel.RoleModelBuilder roleModel = RoleModel.builder();

        List<ProjectLiteModal> list = roleEntity.getUsedInProjects();
        if (list != null) {
            // Projects go into a new list instead of sharing the entity's list.
            roleModel.projects(new ArrayList<>(list));
        }
        if (roleEntity.getName() != null) {
            roleModel.name(roleEntity.getName());
        }
        if (roleEntity.getDescription() != null) {
            roleModel.description(roleEntity.getDescription());
        }
        if (roleEntity.getType() != null) {
            roleModel.type(roleEntity.getType());
        }
        // Actions are computed here and again for categories; both calls read the same entity, so
        // the two results match.
        roleModel.actions(toRoleActions(roleEntity));
        roleModel.environments(toEnvironments(roleEntity.getEnvironmentActions(), envIdMap));
        roleModel.categories(toCategories(toRoleActions(roleEntity)));

        return roleModel.build();
    }
}
