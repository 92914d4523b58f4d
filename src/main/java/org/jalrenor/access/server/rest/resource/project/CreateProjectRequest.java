/*
 * Immutable create-project request that callers assemble with a builder and Jackson fills through
 * the all-arguments constructor.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

/**
 * The names in the constructor annotation must stay in field declaration order, because Lombok
 * orders the constructor's parameters that way.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = {
        @ConstructorProperties({"name", "description", "canManageMembers", "canManageResources", "projectKey"}),
        @JsonCreator})
public class CreateProjectRequest {
    String name;
    String description;
    // Boxed Booleans let an omitted flag arrive as null rather than false.
    Boolean canManageMembers;
    Boolean canManageResources;
    String projectKey;
}
