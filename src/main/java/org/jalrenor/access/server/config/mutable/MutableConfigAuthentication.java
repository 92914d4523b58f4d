/*
 * Writable view of the login settings that an update uses; each setter changes the one
 * AccessConfiguration object in place, so any reader holding its ConfigAuthentication view sees
 * the new value.
 */
package org.jalrenor.access.server.config.mutable;

import org.jalrenor.access.server.config.immutable.ConfigAuthentication;

public interface MutableConfigAuthentication extends ConfigAuthentication {

    void setHideBasicLogin(Boolean hideBasicLogin);

    void setHideSsoProviders(Boolean hideSsoProviders);

    void setBasicAuthenticationEnforceMfa(Boolean basicAuthenticationEnforceMfa);

    void setPasswordAutocompleteEnabled(Boolean passwordAutocompleteEnabled);

    /**
     * Any string is accepted here; nothing in this interface limits it to a set of values.
     */
    void setPasswordEncryption(String passwordEncryption);

    void setDisableApiKeyCreation(Boolean disableApiKeyCreation);

    void setDisableApiKeyAuthentication(Boolean disableApiKeyAuthentication);

    void setBasicAuthenticationEnabled(Boolean basicAuthenticationEnabled);
}
