/*
 * Immutable role-update body that Jackson builds through the generated all-args constructor, with
 * keys read in snake_case; it carries a description, a list of RoleActions, a RoleType and a list
 * of environment names.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@AllArgsConstructor(onConstructor = @__(@JsonCreator))
public class UpdateRoleRequest {

    String description;
    List<RoleActions> actions;
    RoleType type;
    List<String> environments;

}
