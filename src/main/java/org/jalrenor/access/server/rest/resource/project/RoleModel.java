/*
 * Immutable role shape read and written as JSON through its all-args constructor and snake-case
 * names.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

import org.jalrenor.access.server.model.project.RoleType;
import org.jalrenor.access.server.service.projects.RoleActions;

/**
 * Represents a role in a project.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = {@JsonCreator})
public class RoleModel {
    String name;
    String description;
    RoleType type;
    // Lombok adds single-item and bulk adders for environments; actions has none and is set whole.
    @Singular
    List<String> environments;
    List<RoleActions> actions;
}
