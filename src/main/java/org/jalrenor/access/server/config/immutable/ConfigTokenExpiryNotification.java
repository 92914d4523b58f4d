package org.jalrenor.access.server.config.immutable;

/**
 * When users are told that their tokens expire, read only.
 */
public interface ConfigTokenExpiryNotification {

    Boolean getEnabled();

    Integer getNoticePeriodInDays();

    String getScheduledTime();

    String getTokenExpiryNotificationFrequency();
}
