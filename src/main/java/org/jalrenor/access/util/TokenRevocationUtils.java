package org.jalrenor.access.util;

public final class TokenRevocationUtils {

    private TokenRevocationUtils() {
    }

    /**
     * Whether a token is worth revoking: it never expires (an expiration time of null or 0), or it
     * lives at least the threshold (times in epoch millis). Shorter-lived tokens simply expire.
     */
    public static boolean isRevocableByExpiry(Long expirationTime, long created, long revocableExpiryThresholdMillis) {
        return expirationTime == null || expirationTime == 0 || expirationTime - created >= revocableExpiryThresholdMillis;
    }
}
