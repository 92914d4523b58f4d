/*
 * Read-only view of the security section; each nested getter returns a read-only view of a nested
 * section.
 */
package org.jalrenor.access.server.config.immutable;

/**
 * The security section of the configuration, read only.
 */
public interface ConfigSecurity {

    Boolean getAnonymousAccessEnabled();

    Boolean getAllowAnonymousInProjects();

    ConfigAuthentication getAuthentication();

    ConfigMultiFactorAuthentication getMultiFactorAuthentication();

    ConfigTokenExpiryNotification getTokenExpiryNotification();

    /**
     * The password expiry days in this view come from the password expiration policy.
     */
    ConfigUserLockPolicy getUserLockPolicy();
}
