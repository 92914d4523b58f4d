/*
 * Immutable wrapper that serializes the list of project summaries under one projects key, making
 * the JSON body an object rather than a bare array.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Get projects response model.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetProjectsResponse {
    List<GetProjectsRecordResponse> projects;
}
