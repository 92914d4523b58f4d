/*
 * Converts system configuration between the service layer's spec objects and the REST layer's
 * config models, in both directions where both exist. Each toRest overload takes a spec and builds
 * a REST object, and each fromRest overload does the reverse. Java picks the overload from the
 * argument's static type, so callers pass whichever object they hold and get the matching
 * counterpart back. Every public method returns null for null input and otherwise copies fields
 * one by one through builders or constructors, and no state is kept between calls. Nested
 * sections, such as OAuth claim mappings and LDAP paging and group settings, go through further
 * overloads or through the protected helpers at the end of the class.
 */
package org.jalrenor.access.server.rest.resource.system;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.rest.system.AnonymousConfig;
import org.jalrenor.access.rest.system.AuthenticationBasicConfig;
import org.jalrenor.access.rest.system.BasicAuthenticationEnabledConfig;
import org.jalrenor.access.rest.system.ClaimMapping;
import org.jalrenor.access.rest.system.EnabledRealmsConfig;
import org.jalrenor.access.rest.system.EnvironmentsConfig;
import org.jalrenor.access.rest.system.LdapConfig;
import org.jalrenor.access.rest.system.LdapGroupConfig;
import org.jalrenor.access.rest.system.LdapGroupSearchConfig;
import org.jalrenor.access.rest.system.LdapPagingConfig;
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
import org.jalrenor.access.server.service.configuration.LdapGroupConfigSpec;
import org.jalrenor.access.server.service.configuration.LdapGroupSearchConfigSpec;
import org.jalrenor.access.server.service.configuration.LdapPagingConfigSpec;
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
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so this is the bean supplied wherever a
 * ConfigurationRestMapper is injected; it declares no fields, so a single shared instance carries
 * no per-call state.
 */
@Component
public class ConfigurationRestMapperImpl implements ConfigurationRestMapper {

    /**
     * Copies the seven mTLS settings field for field into a new model; fromRest below reads and
     * sets the same seven fields, so a field added to one direction has to be added to the other
     * to survive a round trip.
     */
    @Override
    public MTlsConfigurationModel toRest(MTlsConfigurationSpec spec) {
        // Null in gives null out here and in every other conversion, so a missing section stays
        // missing instead of turning into an object full of defaults.
        if ( spec == null ) {
            return null;
        }

        MTlsConfigurationModel.MTlsConfigurationModelBuilder mTlsConfigurationModel = MTlsConfigurationModel.builder();

        mTlsConfigurationModel.enabled( spec.isEnabled() );
        mTlsConfigurationModel.headerName( spec.getHeaderName() );
        mTlsConfigurationModel.cacheExpirySecs( spec.getCacheExpirySecs() );
        mTlsConfigurationModel.extractionRegex( spec.getExtractionRegex() );
        mTlsConfigurationModel.noAutoCreateUsers( spec.isNoAutoCreateUsers() );
        mTlsConfigurationModel.allowUserToAccessProfile( spec.isAllowUserToAccessProfile() );
        mTlsConfigurationModel.syncLdapGroups( spec.isSyncLdapGroups() );

        return mTlsConfigurationModel.build();
    }

    @Override
    public MTlsConfigurationSpec fromRest(MTlsConfigurationModel spec) {
        if ( spec == null ) {
            return null;
        }

        MTlsConfigurationSpec.MTlsConfigurationSpecBuilder mTlsConfigurationSpec = MTlsConfigurationSpec.builder();

        mTlsConfigurationSpec.enabled( spec.isEnabled() );
        mTlsConfigurationSpec.headerName( spec.getHeaderName() );
        mTlsConfigurationSpec.cacheExpirySecs( spec.getCacheExpirySecs() );
        mTlsConfigurationSpec.extractionRegex( spec.getExtractionRegex() );
        mTlsConfigurationSpec.noAutoCreateUsers( spec.isNoAutoCreateUsers() );
        mTlsConfigurationSpec.allowUserToAccessProfile( spec.isAllowUserToAccessProfile() );
        mTlsConfigurationSpec.syncLdapGroups( spec.isSyncLdapGroups() );

        return mTlsConfigurationSpec.build();
    }

    /**
     * Builds the REST object through its one-argument constructor instead of a builder, so only
     * the enabled flag is carried; this class has no fromRest for anonymous access.
     */
    @Override
    public AnonymousConfig toRest(AnonymousAccessSpec anonymousAccessEnabled) {
        if ( anonymousAccessEnabled == null ) {
            return null;
        }

        // The false start value is overwritten at once; it only gives the local a definite value
        // before the constructor call.
        boolean enabled = false;

        enabled = anonymousAccessEnabled.isEnabled();

        AnonymousConfig anonymousConfig = new AnonymousConfig( enabled );

        return anonymousConfig;
    }

    /**
     * Each limit is copied only when the spec holds a non-null value, so a null leaves that
     * builder field untouched instead of writing null into it; for example attempts 5 with
     * secondsToUnlock null calls attempts(5) and skips secondsToUnlock entirely.
     */
    @Override
    public UserLockPolicyConfig toRest(UserLockPolicyConfigSpec sync) {
        if ( sync == null ) {
            return null;
        }

        UserLockPolicyConfig.UserLockPolicyConfigBuilder userLockPolicyConfig = UserLockPolicyConfig.builder();

        if ( sync.getAttempts() != null ) {
            userLockPolicyConfig.attempts( sync.getAttempts() );
        }
        if ( sync.getSecondsToUnlock() != null ) {
            userLockPolicyConfig.secondsToUnlock( sync.getSecondsToUnlock() );
        }
        if ( sync.getPasswordExpiryDays() != null ) {
            userLockPolicyConfig.passwordExpiryDays( sync.getPasswordExpiryDays() );
        }
        if ( sync.getAdminPasswordExpirable() != null ) {
            userLockPolicyConfig.adminPasswordExpirable( sync.getAdminPasswordExpirable() );
        }
        if ( sync.getMaxLoginDelayMillis() != null ) {
            userLockPolicyConfig.maxLoginDelayMillis( sync.getMaxLoginDelayMillis() );
        }
        if ( sync.getBaseLoginDelayMillis() != null ) {
            userLockPolicyConfig.baseLoginDelayMillis( sync.getBaseLoginDelayMillis() );
        }
        if ( sync.getMaxLoginDelayIncorrectAttempts() != null ) {
            userLockPolicyConfig.maxLoginDelayIncorrectAttempts( sync.getMaxLoginDelayIncorrectAttempts() );
        }
        // Unlike the limits above, the suspension flag is copied with no null check.
        userLockPolicyConfig.clientLoginSuspensionEnabled( sync.isClientLoginSuspensionEnabled() );

        return userLockPolicyConfig.build();
    }

    /**
     * The reverse direction copies all eight values with no null checks, so whatever the REST
     * object holds reaches the spec as is; note that adminPasswordExpirable is read with an
     * is-style getter here but a get-style one in toRest.
     */
    @Override
    public UserLockPolicyConfigSpec fromRest(UserLockPolicyConfig sync) {
        if ( sync == null ) {
            return null;
        }

        UserLockPolicyConfigSpec.UserLockPolicyConfigSpecBuilder userLockPolicyConfigSpec = UserLockPolicyConfigSpec.builder();

        userLockPolicyConfigSpec.attempts( sync.getAttempts() );
        userLockPolicyConfigSpec.secondsToUnlock( sync.getSecondsToUnlock() );
        userLockPolicyConfigSpec.passwordExpiryDays( sync.getPasswordExpiryDays() );
        userLockPolicyConfigSpec.adminPasswordExpirable( sync.isAdminPasswordExpirable() );
        userLockPolicyConfigSpec.maxLoginDelayMillis( sync.getMaxLoginDelayMillis() );
        userLockPolicyConfigSpec.baseLoginDelayMillis( sync.getBaseLoginDelayMillis() );
        userLockPolicyConfigSpec.maxLoginDelayIncorrectAttempts( sync.getMaxLoginDelayIncorrectAttempts() );
        userLockPolicyConfigSpec.clientLoginSuspensionEnabled( sync.isClientLoginSuspensionEnabled() );

        return userLockPolicyConfigSpec.build();
    }

    /**
     * Carries the expiry notification switch and how many days ahead it fires; fromRest below
     * copies the same two values back, both reading the switch through getEnabled.
     */
    @Override
    public NotificationsPasswordExpiry toRest(NotificationsPasswordExpirySpec sync) {
        if ( sync == null ) {
            return null;
        }

        NotificationsPasswordExpiry.NotificationsPasswordExpiryBuilder notificationsPasswordExpiry = NotificationsPasswordExpiry.builder();

        notificationsPasswordExpiry.enabled( sync.getEnabled() );
        notificationsPasswordExpiry.daysBefore( sync.getDaysBefore() );

        return notificationsPasswordExpiry.build();
    }

    @Override
    public NotificationsPasswordExpirySpec fromRest(NotificationsPasswordExpiry sync) {
        if ( sync == null ) {
            return null;
        }

        NotificationsPasswordExpirySpec.NotificationsPasswordExpirySpecBuilder notificationsPasswordExpirySpec = NotificationsPasswordExpirySpec.builder();

        notificationsPasswordExpirySpec.enabled( sync.getEnabled() );
        notificationsPasswordExpirySpec.daysBefore( sync.getDaysBefore() );

        return notificationsPasswordExpirySpec.build();
    }

    /**
     * One-way: only the encryption setting is exposed, and this class has no matching fromRest.
     */
    @Override
    public PasswordEncryptionPolicyConfig toRest(PasswordEncryptionPolicySpec spec) {
        if ( spec == null ) {
            return null;
        }

        PasswordEncryptionPolicyConfig.PasswordEncryptionPolicyConfigBuilder passwordEncryptionPolicyConfig = PasswordEncryptionPolicyConfig.builder();

        passwordEncryptionPolicyConfig.passwordEncryption( spec.getPasswordEncryption() );

        return passwordEncryptionPolicyConfig.build();
    }

    /**
     * Copies the six flat LDAP settings directly and hands the nested paging and group sections to
     * the protected helpers, each of which yields null when its section is absent; there is no
     * fromRest for LDAP here.
     */
    @Override
    public LdapConfig toRest(LdapConfigurationSpec sync) {
        if ( sync == null ) {
            return null;
        }

        LdapConfig.LdapConfigBuilder ldapConfig = LdapConfig.builder();

        ldapConfig.forceGroupMemberAttFullDn( sync.isForceGroupMemberAttFullDn() );
        ldapConfig.applyHeadlessValidation( sync.isApplyHeadlessValidation() );
        ldapConfig.connectTimeoutMillis( sync.getConnectTimeoutMillis() );
        ldapConfig.readTimeoutMillis( sync.getReadTimeoutMillis() );
        ldapConfig.referralStrategy( sync.getReferralStrategy() );
        ldapConfig.poolTimeoutMillis( sync.getPoolTimeoutMillis() );
        ldapConfig.paging( ldapPagingConfigSpecToLdapPagingConfig( sync.getPaging() ) );
        ldapConfig.group( ldapGroupConfigSpecToLdapGroupConfig( sync.getGroup() ) );

        return ldapConfig.build();
    }

    @Override
    public EnabledRealmsConfig toRest(EnabledRealmsSpec spec) {
        if ( spec == null ) {
            return null;
        }

        EnabledRealmsConfig.EnabledRealmsConfigBuilder enabledRealmsConfig = EnabledRealmsConfig.builder();

        // The realm list is copied into a new ArrayList, so the model starts with its own list
        // rather than the spec's and adding to one does not change the other; a null list skips
        // the setter altogether.
        List<String> list = spec.getEnabledRealms();
        if ( list != null ) {
            enabledRealmsConfig.enabledRealms( new ArrayList<String>( list ) );
        }

        return enabledRealmsConfig.build();
    }

    @Override
    public BasicAuthenticationEnabledConfig toRest(BasicAuthenticationEnabledSpec spec) {
        if ( spec == null ) {
            return null;
        }

        BasicAuthenticationEnabledConfig.BasicAuthenticationEnabledConfigBuilder basicAuthenticationEnabledConfig = BasicAuthenticationEnabledConfig.builder();

        basicAuthenticationEnabledConfig.enabled( spec.isEnabled() );

        return basicAuthenticationEnabledConfig.build();
    }

    /**
     * Reverse of the builder-based toRest above, but the spec is built through its one-argument
     * constructor from the single enabled flag.
     */
    @Override
    public BasicAuthenticationEnabledSpec fromRest(BasicAuthenticationEnabledConfig config) {
        if ( config == null ) {
            return null;
        }

        boolean enabled = false;

        enabled = config.isEnabled();

        BasicAuthenticationEnabledSpec basicAuthenticationEnabledSpec = new BasicAuthenticationEnabledSpec( enabled );

        return basicAuthenticationEnabledSpec;
    }

    @Override
    public TokenExpirationConfig toRest(TokenExpirationConfigSpec spec) {
        if ( spec == null ) {
            return null;
        }

        TokenExpirationConfig.TokenExpirationConfigBuilder tokenExpirationConfig = TokenExpirationConfig.builder();

        tokenExpirationConfig.defaultTokenExpiration( spec.getDefaultTokenExpiration() );

        return tokenExpirationConfig.build();
    }

    /**
     * The expiry is read into a long before the constructor call; for example a REST value of 3600
     * yields new TokenExpirationConfigSpec(3600).
     */
    @Override
    public TokenExpirationConfigSpec fromRest(TokenExpirationConfig config) {
        if ( config == null ) {
            return null;
        }

        long defaultTokenExpiration = 0L;

        defaultTokenExpiration = config.getDefaultTokenExpiration();

        TokenExpirationConfigSpec tokenExpirationConfigSpec = new TokenExpirationConfigSpec( defaultTokenExpiration );

        return tokenExpirationConfigSpec;
    }

    /**
     * Carries only the flag that enforces MFA for basic authentication; fromRest below copies the
     * same single flag back.
     */
    @Override
    public AuthenticationBasicConfig toRest(AuthenticationBasicConfigSpec spec) {
        if ( spec == null ) {
            return null;
        }

        AuthenticationBasicConfig.AuthenticationBasicConfigBuilder authenticationBasicConfig = AuthenticationBasicConfig.builder();

        authenticationBasicConfig.basicAuthenticationEnforceMfa( spec.isBasicAuthenticationEnforceMfa() );

        return authenticationBasicConfig.build();
    }

    @Override
    public AuthenticationBasicConfigSpec fromRest(AuthenticationBasicConfig config) {
        if ( config == null ) {
            return null;
        }

        AuthenticationBasicConfigSpec.AuthenticationBasicConfigSpecBuilder authenticationBasicConfigSpec = AuthenticationBasicConfigSpec.builder();

        authenticationBasicConfigSpec.basicAuthenticationEnforceMfa( config.isBasicAuthenticationEnforceMfa() );

        return authenticationBasicConfigSpec.build();
    }

    /**
     * Copies four OAuth flags, then converts the nested claim mapping by calling the
     * ClaimMappingSpec overload of toRest, which returns null when the spec has no mapping.
     */
    @Override
    public OauthConfig toRest(OauthConfigurationSpec sync) {
        if ( sync == null ) {
            return null;
        }

        OauthConfig.OauthConfigBuilder oauthConfig = OauthConfig.builder();

        oauthConfig.autoPairUsers( sync.isAutoPairUsers() );
        oauthConfig.skipUserInfoCall( sync.isSkipUserInfoCall() );
        oauthConfig.useAccessToken( sync.isUseAccessToken() );
        oauthConfig.populateGroupsFromToken( sync.isPopulateGroupsFromToken() );
        oauthConfig.claimMapping( toRest( sync.getClaimMapping() ) );

        return oauthConfig.build();
    }

    /**
     * Mirror of the method above; the nested mapping goes through fromRest(ClaimMapping), selected
     * by the argument's type.
     */
    @Override
    public OauthConfigurationSpec fromRest(OauthConfig config) {
        if ( config == null ) {
            return null;
        }

        OauthConfigurationSpec.OauthConfigurationSpecBuilder oauthConfigurationSpec = OauthConfigurationSpec.builder();

        oauthConfigurationSpec.autoPairUsers( config.isAutoPairUsers() );
        oauthConfigurationSpec.skipUserInfoCall( config.isSkipUserInfoCall() );
        oauthConfigurationSpec.useAccessToken( config.isUseAccessToken() );
        oauthConfigurationSpec.populateGroupsFromToken( config.isPopulateGroupsFromToken() );
        oauthConfigurationSpec.claimMapping( fromRest( config.getClaimMapping() ) );

        return oauthConfigurationSpec.build();
    }

    /**
     * Copies the email, username and groups claim settings; groups is passed over as the same
     * value, without the new-list copy used for enabled realms.
     */
    @Override
    public ClaimMapping toRest(ClaimMappingSpec sync) {
        if ( sync == null ) {
            return null;
        }

        ClaimMapping.ClaimMappingBuilder claimMapping = ClaimMapping.builder();

        claimMapping.email( sync.getEmail() );
        claimMapping.username( sync.getUsername() );
        claimMapping.groups( sync.getGroups() );

        return claimMapping.build();
    }

    @Override
    public ClaimMappingSpec fromRest(ClaimMapping config) {
        if ( config == null ) {
            return null;
        }

        ClaimMappingSpec.ClaimMappingSpecBuilder claimMappingSpec = ClaimMappingSpec.builder();

        claimMappingSpec.email( config.getEmail() );
        claimMappingSpec.username( config.getUsername() );
        claimMappingSpec.groups( config.getGroups() );

        return claimMappingSpec.build();
    }

    /**
     * Like the anonymous-access conversion: a single flag, set through the constructor, and only
     * in this direction.
     */
    @Override
    public ProjectV2ClientEnabledConfig toRest(ProjectV2ClientEnabledSpec projectV2ClientEnabled) {
        if ( projectV2ClientEnabled == null ) {
            return null;
        }

        boolean enabled = false;

        enabled = projectV2ClientEnabled.isEnabled();

        ProjectV2ClientEnabledConfig projectV2ClientEnabledConfig = new ProjectV2ClientEnabledConfig( enabled );

        return projectV2ClientEnabledConfig;
    }

    /**
     * Same constructor-based single-flag pattern, one-way only.
     */
    @Override
    public ShareWithAllEnabledConfig toRest(ShareWithAllEnabledSpec shareWithAllEnabled) {
        if ( shareWithAllEnabled == null ) {
            return null;
        }

        boolean enabled = false;

        enabled = shareWithAllEnabled.isEnabled();

        ShareWithAllEnabledConfig shareWithAllEnabledConfig = new ShareWithAllEnabledConfig( enabled );

        return shareWithAllEnabledConfig;
    }

    /**
     * Copies the global and per-project environment limits; the builder local takes a 1 suffix
     * because the parameter already uses the plain name.
     */
    @Override
    public EnvironmentsConfig toRest(EnvironmentsConfigSpec environmentsConfig) {
        if ( environmentsConfig == null ) {
            return null;
        }

        EnvironmentsConfig.EnvironmentsConfigBuilder environmentsConfig1 = EnvironmentsConfig.builder();

        environmentsConfig1.globalEnvironmentsLimit( environmentsConfig.getGlobalEnvironmentsLimit() );
        environmentsConfig1.projectEnvironmentsLimit( environmentsConfig.getProjectEnvironmentsLimit() );

        return environmentsConfig1.build();
    }

    /**
     * Reads the permission type through a get-less accessor on the spec and places it on the
     * model; there is no reverse conversion.
     */
    @Override
    public PermissionsConfig toRest(PermissionsConfigSpec spec) {
        if ( spec == null ) {
            return null;
        }

        PermissionsConfig.PermissionsConfigBuilder permissionsConfig = PermissionsConfig.builder();

        permissionsConfig.manageUserPermissionType( spec.manageUserPermissionType() );

        return permissionsConfig.build();
    }

    /**
     * The only conversion that runs solely from REST to spec: the six password rules move from the
     * model in the security subpackage into the service's PasswordPolicyConfig, and no toRest
     * exists for it.
     */
    @Override
    public PasswordPolicyConfig fromRest(PasswordPolicyModel passwordPolicy) {
        if ( passwordPolicy == null ) {
            return null;
        }

        PasswordPolicyConfig.PasswordPolicyConfigBuilder passwordPolicyConfig = PasswordPolicyConfig.builder();

        passwordPolicyConfig.uppercase( passwordPolicy.getUppercase() );
        passwordPolicyConfig.lowercase( passwordPolicy.getLowercase() );
        passwordPolicyConfig.digit( passwordPolicy.getDigit() );
        passwordPolicyConfig.specialChar( passwordPolicy.getSpecialChar() );
        passwordPolicyConfig.length( passwordPolicy.getLength() );
        passwordPolicyConfig.notMatchOld( passwordPolicy.getNotMatchOld() );

        return passwordPolicyConfig.build();
    }

    /**
     * Helper for toRest(LdapConfigurationSpec) that copies the maximum page size and the blacklist
     * expiry minutes; null input gives null, so the LDAP model's paging is then set to null.
     */
    protected LdapPagingConfig ldapPagingConfigSpecToLdapPagingConfig(LdapPagingConfigSpec ldapPagingConfigSpec) {
        if ( ldapPagingConfigSpec == null ) {
            return null;
        }

        LdapPagingConfig.LdapPagingConfigBuilder ldapPagingConfig = LdapPagingConfig.builder();

        ldapPagingConfig.maxPageSize( ldapPagingConfigSpec.getMaxPageSize() );
        ldapPagingConfig.blacklistExpireAfterWriteMinutes( ldapPagingConfigSpec.getBlacklistExpireAfterWriteMinutes() );

        return ldapPagingConfig.build();
    }

    /**
     * Called from the group helper below; copies the attributes-limitation flag and the filter
     * threshold of the group search.
     */
    protected LdapGroupSearchConfig ldapGroupSearchConfigSpecToLdapGroupSearchConfig(LdapGroupSearchConfigSpec ldapGroupSearchConfigSpec) {
        if ( ldapGroupSearchConfigSpec == null ) {
            return null;
        }

        LdapGroupSearchConfig.LdapGroupSearchConfigBuilder ldapGroupSearchConfig = LdapGroupSearchConfig.builder();

        ldapGroupSearchConfig.disableAttributesLimitation( ldapGroupSearchConfigSpec.isDisableAttributesLimitation() );
        ldapGroupSearchConfig.filterThreshold( ldapGroupSearchConfigSpec.getFilterThreshold() );

        return ldapGroupSearchConfig.build();
    }

    /**
     * Converts its nested search settings first, so the LDAP model receives a fully converted
     * two-level tree of group, then search, plus the clean-on-fail flag.
     */
    protected LdapGroupConfig ldapGroupConfigSpecToLdapGroupConfig(LdapGroupConfigSpec ldapGroupConfigSpec) {
        if ( ldapGroupConfigSpec == null ) {
            return null;
        }

        LdapGroupConfig.LdapGroupConfigBuilder ldapGroupConfig = LdapGroupConfig.builder();

        ldapGroupConfig.search( ldapGroupSearchConfigSpecToLdapGroupSearchConfig( ldapGroupConfigSpec.getSearch() ) );
        ldapGroupConfig.cleanOnFail( ldapGroupConfigSpec.isCleanOnFail() );

        return ldapGroupConfig.build();
    }
}
