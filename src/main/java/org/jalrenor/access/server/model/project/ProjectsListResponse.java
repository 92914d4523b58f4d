package org.jalrenor.access.server.model.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * One page of projects; cursor is the name of the last one, to ask for the next page.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectsListResponse {
    List<ProjectLiteModal> projects;
    String cursor;
}
