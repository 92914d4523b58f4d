/*
 * Immutable, builder-constructed response body whose properties Jackson serializes in snake_case.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * Returned object for {@code GET /ui/roles} endpoint.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
@Value
public class GetRolesResponse {
    List<RoleModel> roles;
}
