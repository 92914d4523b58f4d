/*
 * Immutable response saying whether anonymous access is allowed in projects, written as
 * allow_anonymous_in_projects; primitive, so unset means false.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ProjectsSecurityConfigResponse {
    boolean allowAnonymousInProjects;
}
