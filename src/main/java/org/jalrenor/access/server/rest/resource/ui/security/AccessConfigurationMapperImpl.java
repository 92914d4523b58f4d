/*
 * Provides the AccessConfigurationMapper bean that callers receive; @Primary makes it win over the
 * delegate-qualified mapper of the same type. It inherits toUiResponse(AccessConfiguration) from
 * AccessConfigurationMapperDecorator, so the top-level response gets the whitelist and checkbox
 * extras. Every other abstract method is forwarded unchanged to the delegate. mapMaxTokenExpiry is
 * not overridden, so the interface default runs when it is called on this bean.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigAuthentication;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenExpiryNotification;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class AccessConfigurationMapperImpl extends AccessConfigurationMapperDecorator {

    /**
     * This field is separate from the decorator's private delegate, which this class cannot see.
     * Both are injected through the same qualifier.
     */
    @Autowired
    @Qualifier("delegate")
    private AccessConfigurationMapper delegate;

    /**
     * Forwarding keeps the delegate's null-ignoring rule, so a null enableTokenBasicAuthentication
     * leaves allowBasicAuth as it was.
     */
    @Override
    public void update(MutableConfigToken token, UpdateConfigRequest requestModel) {
        delegate.update(token, requestModel);
    }

    /**
     * The 0 written for a missing maxTokenExpiry comes from the delegate's mapping, not from this
     * class.
     */
    @Override
    public void update(MutableConfigToken token, TokenExpirationModel requestModel) {
        delegate.update(token, requestModel);
    }

    @Override
    public void update(MutableConfigSecurity entity, UpdateConfigRequest updateEntity) {
        delegate.update(entity, updateEntity);
    }

    @Override
    public void update(MutableConfigTokenExpiryNotification tokenExpiryNotification, TokenExpiryNotificationTaskModel requestModel) {
        delegate.update(tokenExpiryNotification, requestModel);
    }

    /**
     * Updates only the lock-policy section. The e-mail flag in the same model needs the separate
     * update on MutableConfigNotificationsPasswordExpiry.
     */
    @Override
    public void update(MutableConfigUserLockPolicy userLockPolicy, UserLockPolicyModel requestModel) {
        delegate.update(userLockPolicy, requestModel);
    }

    @Override
    public void update(MutableConfigAuthentication authentication, AuthenticationModel requestModel) {
        delegate.update(authentication, requestModel);
    }

    @Override
    public void update(MutableConfigMultiFactorAuthentication multiFactorAuthentication, MultiFactorAuthenticationModel requestModel) {
        delegate.update(multiFactorAuthentication, requestModel);
    }

    /**
     * Nested sections are mapped without the decorator's extras. Only the top-level response
     * carries the whitelist.
     */
    @Override
    public AuthenticationModel toUiResponse(ConfigAuthentication authentication) {
        return delegate.toUiResponse(authentication);
    }

    @Override
    public UserLockPolicyModel toUiResponse(ConfigUserLockPolicy userLockPolicy) {
        return delegate.toUiResponse(userLockPolicy);
    }

    @Override
    public MultiFactorAuthenticationModel toUiResponse(ConfigMultiFactorAuthentication multiFactorAuthentication) {
        return delegate.toUiResponse(multiFactorAuthentication);
    }

    /**
     * The expression inside the delegate's toUiResponse calls the delegate's own
     * mapTokenExpiration. Changing this override therefore would not change the top-level
     * response.
     */
    @Override
    public TokenExpirationModel mapTokenExpiration(AccessConfiguration configuration) {
        return delegate.mapTokenExpiration(configuration);
    }

    /**
     * As with mapTokenExpiration, the top-level response uses the delegate's own copy, not this
     * override.
     */
    @Override
    public UserLockPolicyModel mapUserLockPolicy(AccessConfiguration configuration) {
        return delegate.mapUserLockPolicy(configuration);
    }

    /**
     * Inverse of the notifyPasswordExpiryByEmail part of mapUserLockPolicy, and typically applied
     * alongside the lock-policy update.
     */
    @Override
    public void update(MutableConfigNotificationsPasswordExpiry configNotifications, UserLockPolicyModel requestModel) {
        delegate.update(configNotifications, requestModel);
    }

    /**
     * Token values only. None of the decorator's user or integration lookups run for this
     * response.
     */
    @Override
    public SecurityConfigValuesResponse toSecurityConfigTokenValuesResponse(AccessConfiguration configuration) {
        return delegate.toSecurityConfigTokenValuesResponse(configuration);
    }
}
