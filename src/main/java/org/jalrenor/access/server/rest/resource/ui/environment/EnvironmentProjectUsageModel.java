/*
 * Immutable key and name of one project listed under an environment's usedInProjects, serialised
 * by Jackson in snake_case.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EnvironmentProjectUsageModel
{
    String projectKey;
    String projectName;
}
