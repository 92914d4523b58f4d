/*
 * Immutable sets of admin user and group names, built through the builder and written as the JSON
 * keys users and groups.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Project admins response model.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetProjectsAdminsResponse {
    Set<String> users;
    Set<String> groups;
}
