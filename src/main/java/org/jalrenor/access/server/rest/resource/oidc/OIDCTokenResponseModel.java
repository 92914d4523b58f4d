/*
 * Immutable token response body whose fields Jackson writes under snake_case names, so accessToken
 * becomes access_token and expiresIn becomes expires_in.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
public class OIDCTokenResponseModel {
    String accessToken;
    String tokenType;
    Long expiresIn;
    String issuedTokenType;
    String username;
    String referenceToken;
}
