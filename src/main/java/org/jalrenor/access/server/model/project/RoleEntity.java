package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * A role: the actions it grants per environment (environmentActions), plus actions set on the
 * role itself (mask, one bit per RoleActions). usedInProjects lists the projects that use it,
 * when asked for.
 */
@Value
@Builder(toBuilder = true)
public class RoleEntity {
    String name;
    String description;
    RoleType type;
    List<EnvironmentRoleEntity> environmentActions;
    long mask;
    List<ProjectLiteModal> usedInProjects;

    /**
     * Whether the role itself (not one of its environments) grants the action.
     */
    public boolean isActionSet(RoleActions action) {
        return (mask & action.getMask()) != 0L;
    }
}
