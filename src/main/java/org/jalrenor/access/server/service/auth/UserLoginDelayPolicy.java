/*
 * Keeps an in-memory count of bad-credential failures for each lower-cased, trimmed username, fed
 * by the failure events. assertNotLocked reads the lock policy from the configuration on each
 * call, so changes to the limit or the lock time apply at once. A user stays locked while the
 * count has reached the limit and the lock seconds since the last failure have not passed. unlock
 * and unlockAll drop the counts, so those users start again from zero.
 */
package org.jalrenor.access.server.service.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.UserTempLockedException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.event.EventListener;
import org.springframework.security.authentication.event.AuthenticationFailureBadCredentialsEvent;
import org.springframework.stereotype.Component;

/**
 * Counts failed logins per user, from the failure events; with the lock policy enabled, a user who
 * reaches the limit is locked until the lock time has passed or an admin unlocks the user.
 */
@Component
public class UserLoginDelayPolicy {

    private record Failures(int count, long lastFailure) {
    }

    private final AccessInternalConfigurationService configurationService;
    private final Map<String, Failures> failures = new ConcurrentHashMap<>();

    public UserLoginDelayPolicy(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @EventListener
    public void onFailure(AuthenticationFailureBadCredentialsEvent event) {
        String username = UsersUtil.lowerTrimUsername(event.getAuthentication().getName());
        long now = ClockUtils.epochMillis();
        // A failure after the previous lock window has ended restarts the count at 1, and any
        // other failure adds one. For example, with 60 lock seconds, failures at 0s and 30s give a
        // count of 2, and a third failure at 100s gives 1, because 30s + 60s = 90s ≤ 100s.
        failures.merge(username, new Failures(1, now), (old, one) -> new Failures(retryAt(old) <= now ? 1 : old.count() + 1, now));
    }

    /**
     * @throws UserTempLockedException while the user is locked
     */
    public void assertNotLocked(String username) {
        AccessConfiguration.UserLockPolicy policy = configurationService.getConfiguration().getSecurity().getUserLockPolicy();
        Failures userFailures = failures.get(UsersUtil.lowerTrimUsername(username));
        // Failures are counted even while the policy is disabled, so enabling it can lock a user
        // at once.
        if (Boolean.TRUE.equals(policy.getEnabled()) && userFailures != null && userFailures.count() >= policy.getLoginFailuresLimit()
                && retryAt(userFailures) > ClockUtils.epochMillis()) {
            throw new UserTempLockedException(username, retryAt(userFailures));
        }
    }

    public void unlock(String username) {
        failures.remove(UsersUtil.lowerTrimUsername(username));
    }

    public void unlockAll() {
        failures.clear();
    }

    private long retryAt(Failures userFailures) {
        return userFailures.lastFailure() + configurationService.getConfiguration().getSecurity().getUserLockPolicy().getLockSeconds() * 1000L;
    }
}
