/*
 * Writable token expiry notification settings; the scheduled time and frequency are free strings,
 * and nothing in this interface checks their form.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryNotification;

public interface MutableConfigTokenExpiryNotification extends ConfigTokenExpiryNotification {

    void setEnabled(Boolean enabled);

    void setNoticePeriodInDays(Integer noticePeriodInDays);

    void setScheduledTime(String scheduledTime);

    void setTokenExpiryNotificationFrequency(String tokenExpiryNotificationFrequency);
}
