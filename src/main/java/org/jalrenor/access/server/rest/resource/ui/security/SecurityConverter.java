/*
 * Spring component that copies a UI update request onto a mutable configuration and builds UI
 * responses from the current configuration. toAccessConfig writes request values into the token,
 * security and notification sections in place, each through an AccessConfigurationMapper update
 * call, and returns the same object it was given. The two read methods fetch the configuration
 * from the internal configuration service pool and cast it to AccessConfiguration before mapping
 * it.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableConfigNotifications;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

@Component
public class SecurityConverter {

    private final InternalConfigurationServicePool internalConfigurationService;
    private final AccessConfigurationMapper mapper;

    public SecurityConverter(InternalConfigurationServicePool internalConfigurationService,
                             AccessConfigurationMapper mapper) {
        this.internalConfigurationService = internalConfigurationService;
        this.mapper = mapper;
    }

    /**
     * The passed configuration is changed in place and the same instance is returned, so anyone
     * else holding that object also sees the new values.
     */
    public MutableAccessConfiguration toAccessConfig(MutableAccessConfiguration mutableAccessConfiguration, UpdateConfigRequest requestModel) {
        updateTokenConfig(requestModel, mutableAccessConfiguration.getToken());
        updateSecurityConfig(requestModel, mutableAccessConfiguration.getSecurity());
        updateNotificationConfig(requestModel, mutableAccessConfiguration.getNotifications());
        return mutableAccessConfiguration;
    }

    private void updateSecurityConfig(UpdateConfigRequest requestModel, MutableConfigSecurity mutableConfigSecurity) {
        // The expiration model is read once and null-checked because the expiry notification
        // update reaches into it; the other nested request parts go to the mapper without such a
        // check.
        TokenExpirationModel tokenExpiration = requestModel.getTokenExpiration();
        mapper.update(mutableConfigSecurity, requestModel);
        if (tokenExpiration != null) {
            mapper.update(mutableConfigSecurity.getTokenExpiryNotification(), tokenExpiration.getTokenExpiryNotification());
        }
        mapper.update(mutableConfigSecurity.getUserLockPolicy(), requestModel.getUserLockPolicy());
        mapper.update(mutableConfigSecurity.getAuthentication(), requestModel.getAuthentication());
        mapper.update(mutableConfigSecurity.getMultiFactorAuthentication(), requestModel.getMultiFactorAuthentication());
    }

    private void updateNotificationConfig(UpdateConfigRequest requestModel, MutableConfigNotifications configNotifications) {
        // Password expiry notification settings are filled from the request's user lock policy
        // model.
        mapper.update(configNotifications.getPasswordExpiry(), requestModel.getUserLockPolicy());
    }

    private void updateTokenConfig(UpdateConfigRequest requestModel, MutableConfigToken mutableConfigToken) {
        // Top-level request fields are applied first and the expiration model second, so both
        // write into the same token section in that order.
        mapper.update(mutableConfigToken, requestModel);
        mapper.update(mutableConfigToken, requestModel.getTokenExpiration());
    }

    public SecurityConfigResponse toUiResponse() {
        // The cast expects the service's configuration to be an AccessConfiguration; any other
        // type throws ClassCastException here and in the token values method below.
        return mapper.toUiResponse((AccessConfiguration) internalConfigurationService.getInternalConfigurationService().getConfiguration());
    }

    public SecurityConfigValuesResponse getSecurityConfigTokenValues() {
        return mapper.toSecurityConfigTokenValuesResponse((AccessConfiguration) internalConfigurationService.getInternalConfigurationService().getConfiguration());
    }
}
