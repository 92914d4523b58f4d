/*
 * Serializes to JSON with the token model's properties written inline at the top level beside
 * username, not nested under a separate key.
 */
package org.jalrenor.access.server.rest.resource.cloud;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import org.jalrenor.access.model.TokenResponseModel;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record AwsTokenResponse(@JsonUnwrapped TokenResponseModel tokenResponseModel, String username) {
}
