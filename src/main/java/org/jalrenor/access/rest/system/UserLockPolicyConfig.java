package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The user lock policy: failed logins before a lock, its length, password expiry, and the login delays.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserLockPolicyConfig {

    Integer attempts;
    Integer secondsToUnlock;
    Integer passwordExpiryDays;
    boolean adminPasswordExpirable;
    Long maxLoginDelayMillis;
    Long baseLoginDelayMillis;
    Integer maxLoginDelayIncorrectAttempts;
    boolean clientLoginSuspensionEnabled;
}
