/*
 * Immutable snake_case JSON model that pairs a redirect URI, written as redirect_uri, with a state
 * value.
 */
package org.jalrenor.access.server.rest.resource.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
public class CentralIntegrationResponseModel {
    String redirectUri;
    String state;
}
