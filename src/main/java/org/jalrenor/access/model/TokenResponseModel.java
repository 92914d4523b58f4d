package org.jalrenor.access.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * A created or refreshed token as the token endpoints answer it; as JSON the OAuth token response
 * (access_token, token_type, expires_in, ...), without the absent values.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TokenResponseModel {
    String tokenType;
    String accessToken;
    Long expiresIn;
    String refreshToken;
    String scope;
    String referenceToken;
    String projectKey;
    String username;
    String description;
}
