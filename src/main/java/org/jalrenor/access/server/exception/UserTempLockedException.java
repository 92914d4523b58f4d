package org.jalrenor.access.server.exception;

import lombok.Getter;

import org.jalrenor.common.ClockUtils;
import org.springframework.security.core.AuthenticationException;

/**
 * A user locked for a while after failed logins; retryAt is when a login is allowed again (epoch millis).
 */
@Getter
public class UserTempLockedException extends AuthenticationException {

    private final String username;
    private final long retryAt;

    public UserTempLockedException(String username, long retryAt) {
        super("User " + username + " is blocked due to incorrect login attempts");
        this.username = username;
        this.retryAt = retryAt;
    }

    /**
     * Seconds left until the lock ends, never negative.
     */
    public long calcRemaining() {
        return Math.max(0, (retryAt - ClockUtils.epochMillis()) / 1000);
    }
}
