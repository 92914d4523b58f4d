/*
 * Immutable builder-made response holding the id of a revoked token, which Jackson writes under
 * the snake_case name revoked_token_id.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RevokeTokenResponse {
    String revokedTokenId;
}
