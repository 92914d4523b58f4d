/*
 * Immutable JSON view of one project's lifecycle, built by Jackson through the all-args
 * constructor, with fields written in snake_case, e.g. project_key and release_stage.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LifecycleModel {
    /**
     * Null for the default project, since the mapper blanks that key.
     */
    String projectKey;
    String releaseStage;
    List<LifecycleCategoryModel> categories;
}
