/*
 * Maps between the server's access configuration and the security-settings UI models, in both
 * directions, as a MapStruct mapper registered with Spring. The update methods copy a request
 * model onto a mutable configuration section in place. The toUiResponse and map methods read an
 * immutable AccessConfiguration and build response models from nested paths under security, token
 * and notifications. The top-level toUiResponse builds its userLockPolicy and tokenExpiration
 * parts through mapUserLockPolicy and mapTokenExpiration, and both token views share
 * mapMaxTokenExpiry for the maximum expiry.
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
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValuePropertyMappingStrategy;

/**
 * With IGNORE, a null property in a request model leaves the matching configuration field as it is
 * instead of clearing it, so a request that omits a field keeps the current value.
 * TARGET_IMMUTABLE means collections are assigned as a whole rather than added into the target's
 * existing collection.
 */
@Mapper(componentModel = "spring",
            collectionMappingStrategy = CollectionMappingStrategy.TARGET_IMMUTABLE,
            nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE)
    @DecoratedWith(AccessConfigurationMapperDecorator.class)
    public interface AccessConfigurationMapper {

        /**
         * The request's enableTokenBasicAuthentication lands in the token section's
         * allowBasicAuth, and toUiResponse reads the same pair back the other way.
         */
        @Mapping(target = "allowBasicAuth", source = "enableTokenBasicAuthentication")
        void update(@MappingTarget MutableConfigToken token, UpdateConfigRequest requestModel);

        /**
         * When the request has no maxTokenExpiry, maxExpiry is written as 0 rather than skipped,
         * so the IGNORE rule does not hold for it. A missing defaultTokenExpiration still leaves
         * defaultExpiry unchanged.
         */
        @Mappings({@Mapping(target = "defaultExpiry", source = "defaultTokenExpiration"),
            @Mapping(target = "maxExpiry", source = "maxTokenExpiry", defaultValue = "0L")})
        void update(@MappingTarget MutableConfigToken token, TokenExpirationModel requestModel);

        void update(@MappingTarget MutableConfigSecurity entity, UpdateConfigRequest updateEntity);

        void update(@MappingTarget MutableConfigTokenExpiryNotification tokenExpiryNotification, TokenExpiryNotificationTaskModel requestModel);

        void update(@MappingTarget MutableConfigUserLockPolicy userLockPolicy, UserLockPolicyModel requestModel);

        void update(@MappingTarget MutableConfigAuthentication authentication, AuthenticationModel requestModel);

        void update(@MappingTarget MutableConfigMultiFactorAuthentication multiFactorAuthentication, MultiFactorAuthenticationModel requestModel);

        /**
         * Each source path starts at the configuration root, and MapStruct null-checks the
         * sections along it, so a missing section leaves that target unset. userLockPolicy and
         * tokenExpiration need values from several sections at once, so they go through
         * expressions that pass the whole configuration to mapUserLockPolicy and
         * mapTokenExpiration.
         */
        @Mappings({@Mapping(target = "anonymousAccessEnabled", source = "configuration.security.anonymousAccessEnabled"),
            @Mapping(target = "allowAnonymousInProjects", source = "configuration.security.allowAnonymousInProjects"),
            @Mapping(target = "enableTokenBasicAuthentication", source = "configuration.token.allowBasicAuth"),
            @Mapping(target = "authentication", source = "configuration.security.authentication"),
            @Mapping(target = "userLockPolicy", expression = "java(mapUserLockPolicy(configuration))"),
            @Mapping(target = "multiFactorAuthentication", source = "configuration.security.multiFactorAuthentication"),
            @Mapping(target = "tokenExpiration", expression = "java(mapTokenExpiration(configuration))")})
        SecurityConfigResponse toUiResponse(AccessConfiguration configuration);

        AuthenticationModel toUiResponse(ConfigAuthentication authentication);


        UserLockPolicyModel toUiResponse(ConfigUserLockPolicy userLockPolicy);

        MultiFactorAuthenticationModel toUiResponse(ConfigMultiFactorAuthentication multiFactorAuthentication);

        /**
         * maxTokenExpiry goes through mapMaxTokenExpiry, so a missing token section reads as 0,
         * which matches the 0L default used when writing it back.
         */
        @Mappings({@Mapping(target = "defaultTokenExpiration", source = "configuration.token.defaultExpiry"),
            @Mapping(target = "maxTokenExpiry", expression = "java(mapMaxTokenExpiry(configuration))"),
            @Mapping(target = "tokenExpiryNotification", source = "configuration.security.tokenExpiryNotification")})
        TokenExpirationModel mapTokenExpiration(AccessConfiguration configuration);

        default Long mapMaxTokenExpiry(AccessConfiguration configuration) {
            // Both the configuration and its token section are checked. For example, a
            // configuration whose token section is null yields 0L instead of failing.
            if (configuration != null && configuration.getToken() != null) {
                return configuration.getToken().getMaxExpiry();
            } else {
                return 0L;
            }
        }

        /**
         * Combines the lock-policy fields from the security section with the password-expiry
         * e-mail flag, which lives under notifications, into one UI model.
         */
        @Mappings({
            @Mapping(target = "attempts", source = "configuration.security.userLockPolicy.attempts"),
            @Mapping(target = "passwordExpiryDays", source =
                "configuration.security.userLockPolicy.passwordExpiryDays"),
            @Mapping(target = "notifyPasswordExpiryByEmail", source = "configuration.notifications.passwordExpiry" +
                ".enabled"),
            @Mapping(target = "maxLoginDelayIncorrectAttempts", source = "configuration.security.userLockPolicy" +
                ".maxLoginDelayIncorrectAttempts"),
            @Mapping(target = "maxLoginDelayMillis", source = "configuration.security.userLockPolicy" +
                ".maxLoginDelayMillis")
        })
        UserLockPolicyModel mapUserLockPolicy(AccessConfiguration configuration);

        /**
         * Writes notifyPasswordExpiryByEmail back into the notifications section, the inverse of
         * its mapping in mapUserLockPolicy. The lock-policy fields themselves are written by the
         * other UserLockPolicyModel update.
         */
        @Mapping(source = "notifyPasswordExpiryByEmail", target = "enabled")
        void update(@MappingTarget MutableConfigNotificationsPasswordExpiry configNotifications, UserLockPolicyModel requestModel);

        /**
         * Token-only view with the same default-expiry source and the same 0 fallback for the
         * maximum as mapTokenExpiration, but without the expiry-notification part.
         */
        @Mappings({@Mapping(target = "defaultTokenExpiry", source = "configuration.token.defaultExpiry"),
            @Mapping(target = "maxTokenExpiry", expression = "java(mapMaxTokenExpiry(configuration))")})
        SecurityConfigValuesResponse toSecurityConfigTokenValuesResponse(AccessConfiguration configuration);
    }
