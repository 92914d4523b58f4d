package org.jalrenor.access.server.config;

/**
 * Switches of the server's configuration, each read from the property {@code access.<name>}.
 */
public enum AccessConfigurationKey {
    NONE,
    tokenAllowBasicAuth;

    public String propertyName() {
        return "access." + name();
    }
}
