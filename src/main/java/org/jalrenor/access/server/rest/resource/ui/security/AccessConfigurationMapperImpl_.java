/*
 * Copies security settings between the server's access configuration and the UI request and
 * response models. The update methods apply partial changes to mutable configuration sections: a
 * null request does nothing, and a null field keeps the stored value, except for the maximum token
 * expiry, which becomes zero. The toUiResponse and map methods read the immutable
 * AccessConfiguration through private helpers that step through nested sections and stop with null
 * or false when a section is missing, then fill each model through its builder. No state is kept
 * between calls, so the methods may be called in any order.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.immutable.ConfigAuthentication;
import org.jalrenor.access.server.config.immutable.ConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.immutable.ConfigNotifications;
import org.jalrenor.access.server.config.immutable.ConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.immutable.ConfigSecurity;
import org.jalrenor.access.server.config.immutable.ConfigToken;
import org.jalrenor.access.server.config.immutable.ConfigTokenExpiryNotification;
import org.jalrenor.access.server.config.immutable.ConfigUserLockPolicy;
import org.jalrenor.access.server.config.mutable.MutableConfigAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigMultiFactorAuthentication;
import org.jalrenor.access.server.config.mutable.MutableConfigNotificationsPasswordExpiry;
import org.jalrenor.access.server.config.mutable.MutableConfigSecurity;
import org.jalrenor.access.server.config.mutable.MutableConfigToken;
import org.jalrenor.access.server.config.mutable.MutableConfigTokenExpiryNotification;
import org.jalrenor.access.server.config.mutable.MutableConfigUserLockPolicy;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring registers this class as a bean under the qualifier "delegate", so only injection points
 * that name that qualifier receive it; the class has no fields, so one instance can serve every
 * caller.
 */
@Component
@Qualifier("delegate")
public class AccessConfigurationMapperImpl_ implements AccessConfigurationMapper {

    /**
     * Reads only the basic-auth flag from the shared config request; the anonymous-access flag
     * from the same request type is applied by the MutableConfigSecurity overload. The target is
     * touched only when the flag is present, so a null target fails only in that case.
     */
    @Override
    public void update(MutableConfigToken token, UpdateConfigRequest requestModel) {
        // A null request leaves the target untouched and skips every null check on the target as
        // well.
        if ( requestModel == null ) {
            return;
        }

        if ( requestModel.getEnableTokenBasicAuthentication() != null ) {
            token.setAllowBasicAuth( requestModel.getEnableTokenBasicAuthentication() );
        }
    }

    /**
     * Unlike the other update methods, this one always writes the target's max expiry once the
     * request is non-null, so the target must never be null here.
     */
    @Override
    public void update(MutableConfigToken token, TokenExpirationModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        // A missing default expiry keeps the stored default, which is the usual partial-update
        // rule.
        if ( requestModel.getDefaultTokenExpiration() != null ) {
            token.setDefaultExpiry( requestModel.getDefaultTokenExpiration() );
        }
        // A missing max expiry is not skipped but reset: with defaultTokenExpiration 3600 and
        // maxTokenExpiry null, the target ends with defaultExpiry 3600 and maxExpiry 0, whatever
        // it held before.
        if ( requestModel.getMaxTokenExpiry() != null ) {
            token.setMaxExpiry( requestModel.getMaxTokenExpiry() );
        } else {
            token.setMaxExpiry( 0L );
        }
    }

    /**
     * Applies only the anonymous-access flag; a null flag leaves the security section as it was.
     */
    @Override
    public void update(MutableConfigSecurity entity, UpdateConfigRequest updateEntity) {
        if ( updateEntity == null ) {
            return;
        }

        if ( updateEntity.getAnonymousAccessEnabled() != null ) {
            entity.setAnonymousAccessEnabled( updateEntity.getAnonymousAccessEnabled() );
        }
    }

    /**
     * Each of the four notification fields is copied on its own, so a request may change any
     * subset, such as only the scheduled time, without resetting the rest.
     */
    @Override
    public void update(MutableConfigTokenExpiryNotification tokenExpiryNotification, TokenExpiryNotificationTaskModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        if ( requestModel.getEnabled() != null ) {
            tokenExpiryNotification.setEnabled( requestModel.getEnabled() );
        }
        if ( requestModel.getScheduledTime() != null ) {
            tokenExpiryNotification.setScheduledTime( requestModel.getScheduledTime() );
        }
        if ( requestModel.getNoticePeriodInDays() != null ) {
            tokenExpiryNotification.setNoticePeriodInDays( requestModel.getNoticePeriodInDays() );
        }
        if ( requestModel.getTokenExpiryNotificationFrequency() != null ) {
            tokenExpiryNotification.setTokenExpiryNotificationFrequency( requestModel.getTokenExpiryNotificationFrequency() );
        }
    }

    /**
     * Copies the four lock-policy fields that are non-null. The model's
     * notifyPasswordExpiryByEmail is not read here, because it belongs to the notifications
     * section and is written by the MutableConfigNotificationsPasswordExpiry overload.
     */
    @Override
    public void update(MutableConfigUserLockPolicy userLockPolicy, UserLockPolicyModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        if ( requestModel.getAttempts() != null ) {
            userLockPolicy.setAttempts( requestModel.getAttempts() );
        }
        if ( requestModel.getPasswordExpiryDays() != null ) {
            userLockPolicy.setPasswordExpiryDays( requestModel.getPasswordExpiryDays() );
        }
        if ( requestModel.getMaxLoginDelayIncorrectAttempts() != null ) {
            userLockPolicy.setMaxLoginDelayIncorrectAttempts( requestModel.getMaxLoginDelayIncorrectAttempts() );
        }
        if ( requestModel.getMaxLoginDelayMillis() != null ) {
            userLockPolicy.setMaxLoginDelayMillis( requestModel.getMaxLoginDelayMillis() );
        }
    }

    /**
     * Eight independent flags, each copied only when non-null, so a request carrying just
     * hideBasicLogin changes that flag and nothing else.
     */
    @Override
    public void update(MutableConfigAuthentication authentication, AuthenticationModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        if ( requestModel.getHideBasicLogin() != null ) {
            authentication.setHideBasicLogin( requestModel.getHideBasicLogin() );
        }
        if ( requestModel.getPasswordEncryption() != null ) {
            authentication.setPasswordEncryption( requestModel.getPasswordEncryption() );
        }
        if ( requestModel.getPasswordAutocompleteEnabled() != null ) {
            authentication.setPasswordAutocompleteEnabled( requestModel.getPasswordAutocompleteEnabled() );
        }
        if ( requestModel.getBasicAuthenticationEnabled() != null ) {
            authentication.setBasicAuthenticationEnabled( requestModel.getBasicAuthenticationEnabled() );
        }
        if ( requestModel.getBasicAuthenticationEnforceMfa() != null ) {
            authentication.setBasicAuthenticationEnforceMfa( requestModel.getBasicAuthenticationEnforceMfa() );
        }
        if ( requestModel.getHideSsoProviders() != null ) {
            authentication.setHideSsoProviders( requestModel.getHideSsoProviders() );
        }
        if ( requestModel.getDisableApiKeyCreation() != null ) {
            authentication.setDisableApiKeyCreation( requestModel.getDisableApiKeyCreation() );
        }
        if ( requestModel.getDisableApiKeyAuthentication() != null ) {
            authentication.setDisableApiKeyAuthentication( requestModel.getDisableApiKeyAuthentication() );
        }
    }

    /**
     * Replaces the authenticator list as a whole rather than merging: a null list keeps the stored
     * one, while an empty list clears it.
     */
    @Override
    public void update(MutableConfigMultiFactorAuthentication multiFactorAuthentication, MultiFactorAuthenticationModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        List<String> list = requestModel.getAuthenticators();
        if ( list != null ) {
            // The elements are copied into a new ArrayList, so later changes to the request's list
            // do not reach the stored configuration.
            multiFactorAuthentication.setAuthenticators( new ArrayList<String>( list ) );
        }
    }

    /**
     * Builds the full security page response. A configuration whose security section is null still
     * yields a response: both anonymous flags are false, authentication and
     * multiFactorAuthentication are null, and userLockPolicy is a model whose fields are null.
     */
    @Override
    public SecurityConfigResponse toUiResponse(AccessConfiguration configuration) {
        if ( configuration == null ) {
            return null;
        }

        SecurityConfigResponse.SecurityConfigResponseBuilder securityConfigResponse = SecurityConfigResponse.builder();

        // These three flags come from helpers that return primitive false when their section is
        // missing, so the response never carries null for them.
        securityConfigResponse.anonymousAccessEnabled( configurationSecurityAnonymousAccessEnabled( configuration ) );
        securityConfigResponse.allowAnonymousInProjects( configurationSecurityAllowAnonymousInProjects( configuration ) );
        securityConfigResponse.enableTokenBasicAuthentication( configurationTokenAllowBasicAuth( configuration ) );
        // The argument's static type picks the matching toUiResponse overload, and a null section
        // passes straight through to a null nested model.
        securityConfigResponse.authentication( toUiResponse( configurationSecurityAuthentication( configuration ) ) );
        securityConfigResponse.multiFactorAuthentication( toUiResponse( configurationSecurityMultiFactorAuthentication( configuration ) ) );
        // Uses mapUserLockPolicy instead of toUiResponse(ConfigUserLockPolicy) because it also
        // fills notifyPasswordExpiryByEmail from the notifications section.
        securityConfigResponse.userLockPolicy( mapUserLockPolicy( configuration ) );
        // The whole configuration is passed because token expiration draws on both the token
        // section and the security section.
        securityConfigResponse.tokenExpiration( mapTokenExpiration( configuration ) );

        return securityConfigResponse.build();
    }

    /**
     * Copies all eight authentication flags exactly as returned, nulls included; no defaults are
     * applied.
     */
    @Override
    public AuthenticationModel toUiResponse(ConfigAuthentication authentication) {
        if ( authentication == null ) {
            return null;
        }

        AuthenticationModel.AuthenticationModelBuilder authenticationModel = AuthenticationModel.builder();

        authenticationModel.hideBasicLogin( authentication.getHideBasicLogin() );
        authenticationModel.hideSsoProviders( authentication.getHideSsoProviders() );
        authenticationModel.basicAuthenticationEnforceMfa( authentication.getBasicAuthenticationEnforceMfa() );
        authenticationModel.passwordAutocompleteEnabled( authentication.getPasswordAutocompleteEnabled() );
        authenticationModel.passwordEncryption( authentication.getPasswordEncryption() );
        authenticationModel.disableApiKeyCreation( authentication.getDisableApiKeyCreation() );
        authenticationModel.disableApiKeyAuthentication( authentication.getDisableApiKeyAuthentication() );
        authenticationModel.basicAuthenticationEnabled( authentication.getBasicAuthenticationEnabled() );

        return authenticationModel.build();
    }

    /**
     * Reads only the lock-policy section, so notifyPasswordExpiryByEmail is not set on the built
     * model; callers that need it go through mapUserLockPolicy.
     */
    @Override
    public UserLockPolicyModel toUiResponse(ConfigUserLockPolicy userLockPolicy) {
        if ( userLockPolicy == null ) {
            return null;
        }

        UserLockPolicyModel.UserLockPolicyModelBuilder userLockPolicyModel = UserLockPolicyModel.builder();

        userLockPolicyModel.attempts( userLockPolicy.getAttempts() );
        userLockPolicyModel.passwordExpiryDays( userLockPolicy.getPasswordExpiryDays() );
        userLockPolicyModel.maxLoginDelayIncorrectAttempts( userLockPolicy.getMaxLoginDelayIncorrectAttempts() );
        userLockPolicyModel.maxLoginDelayMillis( userLockPolicy.getMaxLoginDelayMillis() );

        return userLockPolicyModel.build();
    }

    /**
     * A missing authenticator list leaves the builder's authenticators unset instead of supplying
     * an empty list.
     */
    @Override
    public MultiFactorAuthenticationModel toUiResponse(ConfigMultiFactorAuthentication multiFactorAuthentication) {
        if ( multiFactorAuthentication == null ) {
            return null;
        }

        MultiFactorAuthenticationModel.MultiFactorAuthenticationModelBuilder multiFactorAuthenticationModel = MultiFactorAuthenticationModel.builder();

        List<String> list = multiFactorAuthentication.getAuthenticators();
        if ( list != null ) {
            // Copies the list so the response cannot share a list object with the configuration.
            multiFactorAuthenticationModel.authenticators( new ArrayList<String>( list ) );
        }

        return multiFactorAuthenticationModel.build();
    }

    /**
     * Brings together the default expiry from the token section, the expiry-notification task from
     * the security section, and the max expiry from mapMaxTokenExpiry, which takes the whole
     * configuration.
     */
    @Override
    public TokenExpirationModel mapTokenExpiration(AccessConfiguration configuration) {
        if ( configuration == null ) {
            return null;
        }

        TokenExpirationModel.TokenExpirationModelBuilder tokenExpirationModel = TokenExpirationModel.builder();

        tokenExpirationModel.defaultTokenExpiration( configurationTokenDefaultExpiry( configuration ) );
        // The notification model is null when either the security section or its token-expiry
        // notification is missing.
        tokenExpirationModel.tokenExpiryNotification( configTokenExpiryNotificationToTokenExpiryNotificationTaskModel( configurationSecurityTokenExpiryNotification( configuration ) ) );
        tokenExpirationModel.maxTokenExpiry( mapMaxTokenExpiry( configuration ) );

        return tokenExpirationModel.build();
    }

    /**
     * Builds the lock-policy model from two sections: four values from security.userLockPolicy and
     * the email flag from notifications.passwordExpiry. Each value becomes null on its own when
     * its section is missing, so a configuration with no notifications section still returns the
     * lock-policy numbers.
     */
    @Override
    public UserLockPolicyModel mapUserLockPolicy(AccessConfiguration configuration) {
        if ( configuration == null ) {
            return null;
        }

        UserLockPolicyModel.UserLockPolicyModelBuilder userLockPolicyModel = UserLockPolicyModel.builder();

        userLockPolicyModel.attempts( configurationSecurityUserLockPolicyAttempts( configuration ) );
        userLockPolicyModel.passwordExpiryDays( configurationSecurityUserLockPolicyPasswordExpiryDays( configuration ) );
        userLockPolicyModel.notifyPasswordExpiryByEmail( configurationNotificationsPasswordExpiryEnabled( configuration ) );
        userLockPolicyModel.maxLoginDelayIncorrectAttempts( configurationSecurityUserLockPolicyMaxLoginDelayIncorrectAttempts( configuration ) );
        userLockPolicyModel.maxLoginDelayMillis( configurationSecurityUserLockPolicyMaxLoginDelayMillis( configuration ) );

        return userLockPolicyModel.build();
    }

    /**
     * The UI sends the email flag inside the lock-policy model, but it is stored in the
     * notifications section; a null flag keeps the stored value.
     */
    @Override
    public void update(MutableConfigNotificationsPasswordExpiry configNotifications, UserLockPolicyModel requestModel) {
        if ( requestModel == null ) {
            return;
        }

        if ( requestModel.getNotifyPasswordExpiryByEmail() != null ) {
            configNotifications.setEnabled( requestModel.getNotifyPasswordExpiryByEmail() );
        }
    }

    /**
     * Uses the same two sources as mapTokenExpiration, so this smaller response and the full page
     * report the same default and max expiry.
     */
    @Override
    public SecurityConfigValuesResponse toSecurityConfigTokenValuesResponse(AccessConfiguration configuration) {
        if ( configuration == null ) {
            return null;
        }

        SecurityConfigValuesResponse.SecurityConfigValuesResponseBuilder securityConfigValuesResponse = SecurityConfigValuesResponse.builder();

        // Null when the token section is missing.
        securityConfigValuesResponse.defaultTokenExpiry( configurationTokenDefaultExpiry( configuration ) );
        securityConfigValuesResponse.maxTokenExpiry( mapMaxTokenExpiry( configuration ) );

        return securityConfigValuesResponse.build();
    }

    /**
     * Returns false instead of null for a missing security section, because the response field is
     * filled from a primitive boolean.
     */
    private boolean configurationSecurityAnonymousAccessEnabled(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return false;
        }
        return security.getAnonymousAccessEnabled();
    }

    /**
     * Same rule as the anonymous-access helper: false when the security section is missing,
     * otherwise the stored value.
     */
    private boolean configurationSecurityAllowAnonymousInProjects(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return false;
        }
        return security.getAllowAnonymousInProjects();
    }

    /**
     * Reads the token section instead of the security section, and returns false when that section
     * is missing.
     */
    private boolean configurationTokenAllowBasicAuth(AccessConfiguration accessConfiguration) {
        ConfigToken token = accessConfiguration.getToken();
        if ( token == null ) {
            return false;
        }
        return token.getAllowBasicAuth();
    }

    /**
     * A null result passes to toUiResponse(ConfigAuthentication), which returns null in turn.
     */
    private ConfigAuthentication configurationSecurityAuthentication(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        return security.getAuthentication();
    }

    private ConfigMultiFactorAuthentication configurationSecurityMultiFactorAuthentication(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        return security.getMultiFactorAuthentication();
    }

    /**
     * Returns a boxed Long so that a missing token section shows up as null rather than zero.
     */
    private Long configurationTokenDefaultExpiry(AccessConfiguration accessConfiguration) {
        ConfigToken token = accessConfiguration.getToken();
        if ( token == null ) {
            return null;
        }
        return token.getDefaultExpiry();
    }

    private ConfigTokenExpiryNotification configurationSecurityTokenExpiryNotification(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        return security.getTokenExpiryNotification();
    }

    /**
     * Protected rather than private, so subclasses and classes in this package can reach it. The
     * four fields are copied as returned, and a null input gives a null model instead of an empty
     * one.
     */
    protected TokenExpiryNotificationTaskModel configTokenExpiryNotificationToTokenExpiryNotificationTaskModel(ConfigTokenExpiryNotification configTokenExpiryNotification) {
        if ( configTokenExpiryNotification == null ) {
            return null;
        }

        TokenExpiryNotificationTaskModel.TokenExpiryNotificationTaskModelBuilder tokenExpiryNotificationTaskModel = TokenExpiryNotificationTaskModel.builder();

        tokenExpiryNotificationTaskModel.enabled( configTokenExpiryNotification.getEnabled() );
        tokenExpiryNotificationTaskModel.noticePeriodInDays( configTokenExpiryNotification.getNoticePeriodInDays() );
        tokenExpiryNotificationTaskModel.scheduledTime( configTokenExpiryNotification.getScheduledTime() );
        tokenExpiryNotificationTaskModel.tokenExpiryNotificationFrequency( configTokenExpiryNotification.getTokenExpiryNotificationFrequency() );

        return tokenExpiryNotificationTaskModel.build();
    }

    /**
     * Walks two levels, security and then userLockPolicy, and returns null at the first missing
     * level; the other lock-policy helpers below repeat this walk for their own field.
     */
    private Integer configurationSecurityUserLockPolicyAttempts(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        ConfigUserLockPolicy userLockPolicy = security.getUserLockPolicy();
        if ( userLockPolicy == null ) {
            return null;
        }
        return userLockPolicy.getAttempts();
    }

    private Integer configurationSecurityUserLockPolicyPasswordExpiryDays(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        ConfigUserLockPolicy userLockPolicy = security.getUserLockPolicy();
        if ( userLockPolicy == null ) {
            return null;
        }
        return userLockPolicy.getPasswordExpiryDays();
    }

    /**
     * Walks notifications and then passwordExpiry, independent of the security section, so this
     * flag can be present even when the lock policy is absent.
     */
    private Boolean configurationNotificationsPasswordExpiryEnabled(AccessConfiguration accessConfiguration) {
        ConfigNotifications notifications = accessConfiguration.getNotifications();
        if ( notifications == null ) {
            return null;
        }
        ConfigNotificationsPasswordExpiry passwordExpiry = notifications.getPasswordExpiry();
        if ( passwordExpiry == null ) {
            return null;
        }
        return passwordExpiry.getEnabled();
    }

    private Integer configurationSecurityUserLockPolicyMaxLoginDelayIncorrectAttempts(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        ConfigUserLockPolicy userLockPolicy = security.getUserLockPolicy();
        if ( userLockPolicy == null ) {
            return null;
        }
        return userLockPolicy.getMaxLoginDelayIncorrectAttempts();
    }

    /**
     * Returns a Long, unlike the Integer lock-policy helpers, matching the millisecond value kept
     * by the lock policy.
     */
    private Long configurationSecurityUserLockPolicyMaxLoginDelayMillis(AccessConfiguration accessConfiguration) {
        ConfigSecurity security = accessConfiguration.getSecurity();
        if ( security == null ) {
            return null;
        }
        ConfigUserLockPolicy userLockPolicy = security.getUserLockPolicy();
        if ( userLockPolicy == null ) {
            return null;
        }
        return userLockPolicy.getMaxLoginDelayMillis();
    }
}
