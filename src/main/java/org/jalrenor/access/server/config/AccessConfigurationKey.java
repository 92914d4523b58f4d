package org.jalrenor.access.server.config;

import java.util.function.Predicate;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;

/**
 * Switches of the server's configuration: tokenAllowBasicAuth is the token section's
 * allowBasicAuth ({@code access.config.token.allow-basic-auth}); NONE is always on.
 */
public enum AccessConfigurationKey {
    NONE(configuration -> true),
    tokenAllowBasicAuth(configuration -> Boolean.TRUE.equals(configuration.getToken().getAllowBasicAuth())),
    /**
     * A value, not a switch (always on): the OIDC section's maxExpirySeconds
     * ({@code access.config.security.oidc.max-expiry-seconds}).
     */
    securityOidcMaxExpirySeconds(configuration -> true);

    private final Predicate<AccessConfiguration> enabled;

    AccessConfigurationKey(Predicate<AccessConfiguration> enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled(AccessConfiguration configuration) {
        return enabled.test(configuration);
    }
}
