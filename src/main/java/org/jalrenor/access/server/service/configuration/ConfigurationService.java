/*
 * Reads two login-page flags from the internal configuration service's current configuration on
 * each call, without caching them here.
 */
package org.jalrenor.access.server.service.configuration;

import org.springframework.stereotype.Service;

/**
 * The configuration values that the login page shows.
 */
@Service
public class ConfigurationService {

    private final AccessInternalConfigurationService configurationService;

    public ConfigurationService(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public boolean getDisableRememberMe() {
        // Boolean.TRUE.equals turns a null setting into false, so only an explicit true disables
        // remember-me.
        return Boolean.TRUE.equals(configurationService.getConfiguration().getSecurity().getDisableRememberMe());
    }

    public boolean getPasswordAutocompleteEnabled() {
        // Only an explicit true turns password autocomplete on; null counts as off.
        return Boolean.TRUE.equals(configurationService.getConfiguration().getSecurity().getAuthentication().getPasswordAutocompleteEnabled());
    }
}
