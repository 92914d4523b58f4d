/*
 * Immutable resource-sharing record that Jackson reads and writes as snake_case JSON through its
 * all-args constructor; toBuilder gives modified copies.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Singular;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ResourceModel {
    String resourceName;
    String assignedTo;
    @Singular
    Set<String> environments;
    @Singular
    Set<String> sharedWithProjects;
    boolean sharedWithAllProjects;
    boolean sharedReadOnly;
}
