/*
 * Request body for setting the project limit, read from {"max_total_projects": n} through
 * snake_case naming.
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
public class TotalProjectsRequest {
    /**
     * A boxed Long, so an absent field stays null and the resource can reject it.
     */
    Long maxTotalProjects;
}
