/*
 * Turns a Token into a flat snake_case JSON response. fromToken copies the plain fields, maps
 * owner to issuer and created to issuedAt, and derives three values: scope from the payload,
 * refreshable from the refresh token, and revocable from the token's lifetime via
 * TokenRevocationUtils.
 */
package org.jalrenor.access.server.rest.resource.ui.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.util.TokenRevocationUtils;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@lombok.Builder(builderClassName = "Builder", toBuilder = true)
public class TokenDetailsResponse {
    private String tokenId;
    private String subject;
    /**
     * This is a boxed Long, unlike issuedAt, so a missing expiration time can stay null in the
     * response.
     */
    private Long expirationTime;
    private long issuedAt;
    private String issuer;
    private String description;
    private String scope;
    private boolean refreshable;
    private boolean revocable;
    private String projectKey;

    public static TokenDetailsResponse fromToken(Token token, long revocableExpiryThresholdSec) {
        // The threshold arrives in seconds but is passed on in milliseconds, so 3600 becomes
        // 3,600,000.
        long revocableExpiryThresholdMillis = TimeUnit.SECONDS.toMillis(revocableExpiryThresholdSec);
        // A null payload gives a null scope. Refreshable is true only when the refresh token is
        // non-null and non-empty.
        return TokenDetailsResponse.builder()
                .tokenId(token.getId())
                .subject(token.getSubject())
                .expirationTime(token.getExpirationTime())
                .issuedAt(token.getCreated())
                .projectKey(token.getProjectKey())
                .issuer(token.getOwner())
                .scope(token.getPayload() != null ? token.getPayload().getScope() : null)
                .refreshable(token.getRefreshToken() != null && !token.getRefreshToken().isEmpty())
                .revocable(TokenRevocationUtils.isRevocableByExpiry(
                        token.getExpirationTime(), token.getCreated(), revocableExpiryThresholdMillis))
                .description(token.getDescription())
                .build();
    }
}
