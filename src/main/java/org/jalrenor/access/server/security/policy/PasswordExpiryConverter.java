package org.jalrenor.access.server.security.policy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Component;

/**
 * Tells whose password has expired: by request, or by the password expiration policy of the
 * configuration.
 */
@Component
public class PasswordExpiryConverter {

    private final AccessInternalConfigurationService configurationService;

    public PasswordExpiryConverter(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public Map<User, Boolean> isLocked(List<User> users) {
        long now = ClockUtils.epochMillis();
        Map<User, Boolean> locked = new HashMap<>();
        users.forEach(user -> locked.put(user, passwordExpiresAt(user) <= now));
        return locked;
    }

    /**
     * When the user's password expires (epoch millis); Long.MAX_VALUE for never.
     */
    public long passwordExpiresAt(User user) {
        if (user.isCredentialsExpired()) {
            return 0;
        }
        AccessConfiguration.PasswordExpirationPolicy policy = configurationService.getConfiguration().getSecurity().getPasswordExpirationPolicy();
        if (!Boolean.TRUE.equals(policy.getEnabled()) || user.getPassword() == null) {
            return Long.MAX_VALUE;
        }
        return user.getPasswordLastModified() + TimeUnit.DAYS.toMillis(policy.getExpiresIn());
    }
}
