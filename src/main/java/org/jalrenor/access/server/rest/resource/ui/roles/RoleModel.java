/*
 * Immutable JSON shape of a role as exchanged with the UI. Jackson reads and writes it with
 * snake_case property names through the all-args constructor, and the builder with toBuilder lets
 * callers derive modified copies.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RoleModel {
    String name;
    String description;
    RoleType type;
    /**
     * Singular gives the builder a one-item adder alongside the bulk setter for environments.
     */
    @Singular
    List<String> environments;
    List<RoleActions> actions;
    List<ProjectLiteModal> projects;
    List<String> categories; // "ml", "devSecOps". Calculated field based on actions.
}
