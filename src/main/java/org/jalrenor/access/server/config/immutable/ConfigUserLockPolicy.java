package org.jalrenor.access.server.config.immutable;

/**
 * The user lock and password expiry values shown together in the UI, read only.
 */
public interface ConfigUserLockPolicy {

    Integer getAttempts();

    Integer getPasswordExpiryDays();

    Integer getMaxLoginDelayIncorrectAttempts();

    Long getMaxLoginDelayMillis();
}
