package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A token the server issued and still honours. Times are epoch millis; an expiration time of 0
 * means the token does not expire, a last-used time of 0 that it was never used. accessToken is
 * the signed value, refreshToken and referenceToken are null when not asked for.
 */
@Value
@Builder(toBuilder = true)
public class Token {
    String id;
    String subject;
    String owner;
    long created;
    long expirationTime;
    String accessToken;
    String refreshToken;
    String referenceToken;
    String description;
    String projectKey;
    long lastUsed;
    TokenPayload payload;
}
