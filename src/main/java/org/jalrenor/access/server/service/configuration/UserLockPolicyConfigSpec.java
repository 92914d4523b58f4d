package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The user lock policy; a null value is not set.
 */
@Value
@Builder
public class UserLockPolicyConfigSpec {

    Integer attempts;
    Integer secondsToUnlock;
    Integer passwordExpiryDays;
    Boolean adminPasswordExpirable;
    Long maxLoginDelayMillis;
    Long baseLoginDelayMillis;
    Integer maxLoginDelayIncorrectAttempts;
    boolean clientLoginSuspensionEnabled;
}
