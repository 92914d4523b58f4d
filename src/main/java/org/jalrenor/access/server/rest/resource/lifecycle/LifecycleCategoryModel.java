/*
 * Immutable JSON body for one stage category and its ordered stages; snake_case naming keeps the
 * wire names category and stages, and Jackson builds it through the all-args constructor.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.StageCategory;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LifecycleCategoryModel {
    StageCategory category;
    List<LifecycleStageModel> stages;
}
