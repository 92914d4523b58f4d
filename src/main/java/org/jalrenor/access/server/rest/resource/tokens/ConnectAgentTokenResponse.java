/*
 * Immutable reply that carries the issued token under the snake_case JSON name access_token; it
 * can be built through the builder or the constructor.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@SuppressWarnings("unused") // JsonProperties
@Builder
@Value
public class ConnectAgentTokenResponse {
    String accessToken;
}
