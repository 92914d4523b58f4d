package org.jalrenor.access.server.rest.resource.stages;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * Input DTO for creating a new stage via the V2 API.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateStageRequest {
    /**
     * JSON fields are snake_case, so the project arrives as "project_key". StagesResource treats a
     * null or empty key as the default project.
     */
    String name;
    String projectKey;
    StageCategory category;
}
