/*
 * Converts configuration values between the service layer's spec objects and the REST layer's
 * models. MapStruct generates the implementation at build time by copying properties whose names
 * match, so the interface holds only signatures. Every method is named toRest or fromRest, and
 * Java picks the overload from the declared argument type. Some types map in one direction only:
 * specs that are only read go out through toRest, and the password policy only comes in through
 * fromRest.
 */
package org.jalrenor.access.server.rest.resource.system;

import org.jalrenor.access.rest.system.AnonymousConfig;
import org.jalrenor.access.rest.system.AuthenticationBasicConfig;
import org.jalrenor.access.rest.system.BasicAuthenticationEnabledConfig;
import org.jalrenor.access.rest.system.ClaimMapping;
import org.jalrenor.access.rest.system.EnabledRealmsConfig;
import org.jalrenor.access.rest.system.EnvironmentsConfig;
import org.jalrenor.access.rest.system.LdapConfig;
import org.jalrenor.access.rest.system.MTlsConfigurationModel;
import org.jalrenor.access.rest.system.NotificationsPasswordExpiry;
import org.jalrenor.access.rest.system.OauthConfig;
import org.jalrenor.access.rest.system.PasswordEncryptionPolicyConfig;
import org.jalrenor.access.rest.system.PermissionsConfig;
import org.jalrenor.access.rest.system.ProjectV2ClientEnabledConfig;
import org.jalrenor.access.rest.system.ShareWithAllEnabledConfig;
import org.jalrenor.access.rest.system.TokenExpirationConfig;
import org.jalrenor.access.rest.system.UserLockPolicyConfig;
import org.jalrenor.access.server.rest.resource.system.security.PasswordPolicyModel;
import org.jalrenor.access.server.service.configuration.AnonymousAccessSpec;
import org.jalrenor.access.server.service.configuration.AuthenticationBasicConfigSpec;
import org.jalrenor.access.server.service.configuration.BasicAuthenticationEnabledSpec;
import org.jalrenor.access.server.service.configuration.ClaimMappingSpec;
import org.jalrenor.access.server.service.configuration.EnabledRealmsSpec;
import org.jalrenor.access.server.service.configuration.EnvironmentsConfigSpec;
import org.jalrenor.access.server.service.configuration.LdapConfigurationSpec;
import org.jalrenor.access.server.service.configuration.MTlsConfigurationSpec;
import org.jalrenor.access.server.service.configuration.NotificationsPasswordExpirySpec;
import org.jalrenor.access.server.service.configuration.OauthConfigurationSpec;
import org.jalrenor.access.server.service.configuration.PasswordEncryptionPolicySpec;
import org.jalrenor.access.server.service.configuration.PasswordPolicyConfig;
import org.jalrenor.access.server.service.configuration.PermissionsConfigSpec;
import org.jalrenor.access.server.service.configuration.ProjectV2ClientEnabledSpec;
import org.jalrenor.access.server.service.configuration.ShareWithAllEnabledSpec;
import org.jalrenor.access.server.service.configuration.TokenExpirationConfigSpec;
import org.jalrenor.access.server.service.configuration.UserLockPolicyConfigSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

/**
 * The spring component model makes the generated class a Spring bean, so callers inject this
 * interface instead of creating an instance. Settings shared with other mappers come from
 * AccessCentralMapperConfig.
 */
@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface ConfigurationRestMapper {

    /**
     * The mTLS pair converts in both directions, so a value read through toRest and written back
     * through fromRest keeps every property whose name matches on both sides.
     */
    MTlsConfigurationModel toRest(MTlsConfigurationSpec configurationModel);

    MTlsConfigurationSpec fromRest(MTlsConfigurationModel configurationModel);

    /**
     * Only a REST view exists for anonymous access, so nothing here turns an incoming
     * AnonymousConfig back into a spec.
     */
    AnonymousConfig toRest(AnonymousAccessSpec spec);

    UserLockPolicyConfig toRest(UserLockPolicyConfigSpec spec);

    UserLockPolicyConfigSpec fromRest(UserLockPolicyConfig config);

    NotificationsPasswordExpiry toRest(NotificationsPasswordExpirySpec spec);

    NotificationsPasswordExpirySpec fromRest(NotificationsPasswordExpiry config);

    /**
     * The password encryption policy and LDAP settings are only converted outward to REST.
     */
    PasswordEncryptionPolicyConfig toRest(PasswordEncryptionPolicySpec spec);

    LdapConfig toRest(LdapConfigurationSpec spec);

    EnabledRealmsConfig toRest(EnabledRealmsSpec enabledRealmsSpec);

    BasicAuthenticationEnabledConfig toRest(BasicAuthenticationEnabledSpec basicAuthenticationEnabledSpec);

    BasicAuthenticationEnabledSpec fromRest(BasicAuthenticationEnabledConfig basicAuthenticationEnabled);

    TokenExpirationConfig toRest(TokenExpirationConfigSpec tokenExpirationConfigSpec);

    TokenExpirationConfigSpec fromRest(TokenExpirationConfig rest);

    AuthenticationBasicConfig toRest(AuthenticationBasicConfigSpec authenticationBasicConfigSpec);

    AuthenticationBasicConfigSpec fromRest(AuthenticationBasicConfig rest);

    OauthConfig toRest(OauthConfigurationSpec oauthConfigurationSpec);

    OauthConfigurationSpec fromRest(OauthConfig rest);

    /**
     * When another mapping here has a property of type ClaimMappingSpec or ClaimMapping, MapStruct
     * can reuse this pair for it instead of generating a second conversion.
     */
    ClaimMapping toRest(ClaimMappingSpec spec);

    ClaimMappingSpec fromRest(ClaimMapping rest);

    /**
     * These four toRest methods cover the project client, share-with-all, environment and
     * permission settings, which are only converted outward.
     */
    ProjectV2ClientEnabledConfig toRest(ProjectV2ClientEnabledSpec projectV2ClientEnabledSpec);

    ShareWithAllEnabledConfig toRest(ShareWithAllEnabledSpec shareWithAllEnabledSpec);

    EnvironmentsConfig toRest(EnvironmentsConfigSpec environmentsConfigSpec);

    PermissionsConfig toRest(PermissionsConfigSpec permissionsConfigSpec);

    /**
     * Unlike the rest, this inbound method returns PasswordPolicyConfig rather than a Spec type,
     * and its source model comes from the security subpackage.
     */
    PasswordPolicyConfig fromRest(PasswordPolicyModel passwordPolicyConfig);
}
