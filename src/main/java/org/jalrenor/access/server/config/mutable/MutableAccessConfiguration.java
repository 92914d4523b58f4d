package org.jalrenor.access.server.config.mutable;

/**
 * The configuration's sections that an update may change.
 */
public interface MutableAccessConfiguration {

    MutableConfigToken getToken();

    MutableConfigSecurity getSecurity();

    MutableConfigNotifications getNotifications();
}
