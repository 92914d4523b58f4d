package org.jalrenor.access.server.security.policy;

import org.jalrenor.access.server.model.User;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

/**
 * Whether a user is locked by the expiry of the password: expired by request, or by the password
 * expiration policy of the configuration.
 */
@Component
public class PasswordExpiryLockingPolicy {

    private final PasswordExpiryConverter passwordExpiryConverter;

    public PasswordExpiryLockingPolicy(PasswordExpiryConverter passwordExpiryConverter) {
        this.passwordExpiryConverter = passwordExpiryConverter;
    }

    public boolean isLocked(User user) {
        return passwordExpiryConverter.passwordExpiresAt(user) <= ClockUtils.epochMillis();
    }
}
