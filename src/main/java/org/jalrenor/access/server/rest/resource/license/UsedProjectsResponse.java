/*
 * Immutable response that carries the number of projects in use, serialized as {"projects_used":
 * n}.
 */
package org.jalrenor.access.server.rest.resource.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UsedProjectsResponse {
    /**
     * A primitive, so the field is always written, and it is 0 when the builder never sets it.
     */
    long projectsUsed;
}
