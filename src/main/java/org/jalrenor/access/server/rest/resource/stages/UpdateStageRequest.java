package org.jalrenor.access.server.rest.resource.stages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * PATCH body for a stage: a new name and/or category; a null field is left as it is.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateStageRequest {
    String name;
    StageCategory category;
}
