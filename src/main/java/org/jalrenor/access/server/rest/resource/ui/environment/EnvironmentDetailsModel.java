/*
 * Immutable details for one environment: the environment model, the projects using it, and its
 * repos and roles as string lists, all serialised by Jackson in snake_case.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EnvironmentDetailsModel
{
    EnvironmentModel environment;
    List<EnvironmentProjectUsageModel> usedInProjects;
    List<String> repos;
    List<String> roles;
}
