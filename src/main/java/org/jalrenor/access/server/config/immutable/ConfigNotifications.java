package org.jalrenor.access.server.config.immutable;

/**
 * The notifications section of the configuration, read only.
 */
public interface ConfigNotifications {

    ConfigNotificationsPasswordExpiry getPasswordExpiry();
}
