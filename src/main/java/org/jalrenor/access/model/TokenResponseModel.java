package org.jalrenor.access.model;

import lombok.Builder;
import lombok.Value;

/**
 * A created or refreshed token as the token endpoints answer it.
 */
@Value
@Builder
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
