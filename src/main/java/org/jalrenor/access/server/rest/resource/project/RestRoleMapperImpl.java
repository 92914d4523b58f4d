/*
 * Spring implementation of the role mapper. It copies name, description and type only when they
 * are non-null. It then fills environment entries or actions and environment names through the
 * interface's default methods, which also do the mask and id translation.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.Map;

import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.stereotype.Component;

@Component
public class RestRoleMapperImpl implements RestRoleMapper {

    @Override
    public RoleEntity toEntity(RoleModel projectRole, Map<String, String> envNameMap) {
        // Null is returned only when both arguments are null.
        if (projectRole == null && envNameMap == null) {
            return null;
        }

        RoleEntity.RoleEntityBuilder roleEntity = RoleEntity.builder();

        // Null fields are skipped, so the builder keeps its defaults.
        if (projectRole != null) {
            if (projectRole.getName() != null) {
                roleEntity.name(projectRole.getName());
            }
            if (projectRole.getDescription() != null) {
                roleEntity.description(projectRole.getDescription());
            }
            if (projectRole.getType() != null) {
                roleEntity.type(projectRole.getType());
            }
        }
        // Always set, so each role gets at least one environment entry.
        roleEntity.environmentActions(toEnvironmentEntities(projectRole, envNameMap));

        return roleEntity.build();
    }

    @Override
    public RoleModel fromEntity(RoleEntity roleEntity, Map<String, String> envIdMap) {
        if (roleEntity == null && envIdMap == null) {
            return null;
        }

        RoleModel.RoleModelBuilder roleModel = RoleModel.builder();

        if (roleEntity != null) {
            if (roleEntity.getName() != null) {
                roleModel.name(roleEntity.getName());
            }
            if (roleEntity.getDescription() != null) {
                roleModel.description(roleEntity.getDescription());
            }
            if (roleEntity.getType() != null) {
                roleModel.type(roleEntity.getType());
            }
        }
        // Actions are derived from the entity's masks rather than copied.
        roleModel.actions(toRoleActions(roleEntity));
        roleModel.environments(toEnvironments(roleEntity.getEnvironmentActions(), envIdMap));

        return roleModel.build();
    }
}
