/*
 * Holds a list of roles as an immutable Lombok value, built through its builder.
 */
package org.jalrenor.access.server.service.projects;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.RoleEntity;

/**
 * A list of roles.
 */
@Value
@Builder
public class RolesEntity {
    List<RoleEntity> roles;
}
