package org.jalrenor.access.server.rest.resource.lifecycle;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.ProjectScope;

/**
 * A stage of a lifecycle: its name and whether it is global or of the project.
 */
@Value
@Builder
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LifecycleStageModel {
    String name;
    ProjectScope scope;
}
