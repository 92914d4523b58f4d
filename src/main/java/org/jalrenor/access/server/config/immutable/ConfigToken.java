package org.jalrenor.access.server.config.immutable;

/**
 * The token section of the configuration, read only. Expiry values are in seconds; a max expiry of
 * 0 means no maximum.
 */
public interface ConfigToken {

    Boolean getAllowBasicAuth();

    Long getDefaultExpiry();

    Long getMaxExpiry();
}
