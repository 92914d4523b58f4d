package org.jalrenor.access.token;

import java.util.List;
import java.util.function.Predicate;

/**
 * An access token: a JWT whose claims name its id (jti), subject, issuer, scope (scp), audience,
 * expiry and an optional extension (ext).
 */
public interface JwtAccessToken extends JwtToken {

    String getTokenId();

    String getSubject();

    String getIssuer();

    List<String> getScope();

    List<String> getAudience();

    /**
     * Epoch millis, or null for a token that does not expire.
     */
    Long getExpirationTime();

    long getIssuedAt();

    String getExtension();

    /**
     * Whether one of the token's scopes meets the condition.
     */
    default boolean hasScopeMatching(Predicate<String> condition) {
        return getScope() != null && getScope().stream().anyMatch(condition);
    }

    default boolean isExpired() {
        return getExpirationTime() != null && getExpirationTime() <= System.currentTimeMillis();
    }
}
