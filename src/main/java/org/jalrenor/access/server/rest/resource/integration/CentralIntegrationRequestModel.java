/*
 * Immutable record that binds the snake_case JSON properties type and state, and can also be built
 * in code.
 */
package org.jalrenor.access.server.rest.resource.integration;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record CentralIntegrationRequestModel(String type, String state) {
}
