/*
 * Read-only view of the login settings, implemented by AccessConfiguration.Authentication through
 * MutableConfigAuthentication; the SCIM settings of that class are not exposed here.
 */
package org.jalrenor.access.server.config.immutable;

/**
 * How users log in, read only.
 */
public interface ConfigAuthentication {

    Boolean getHideBasicLogin();

    Boolean getHideSsoProviders();

    Boolean getBasicAuthenticationEnforceMfa();

    Boolean getPasswordAutocompleteEnabled();

    String getPasswordEncryption();

    Boolean getDisableApiKeyCreation();

    Boolean getDisableApiKeyAuthentication();

    Boolean getBasicAuthenticationEnabled();
}
