/*
 * Writable lock policy as the UI sees it: attempts sets loginFailuresLimit, and passwordExpiryDays
 * sets the password expiration policy's expiresIn.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;

public interface MutableConfigUserLockPolicy extends ConfigUserLockPolicy {

    void setAttempts(Integer attempts);

    void setPasswordExpiryDays(Integer passwordExpiryDays);

    void setMaxLoginDelayIncorrectAttempts(Integer maxLoginDelayIncorrectAttempts);

    void setMaxLoginDelayMillis(Long maxLoginDelayMillis);
}
