package org.jalrenor.access.server.config.immutable;

/**
 * Whether users are told by email that their password expires, read only.
 */
public interface ConfigNotificationsPasswordExpiry {

    Boolean getEnabled();
}
