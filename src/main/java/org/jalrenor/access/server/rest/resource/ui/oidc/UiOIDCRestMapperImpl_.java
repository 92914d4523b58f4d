/*
 * Converts between UI REST models and domain entities for OIDC configurations, identity mappings,
 * token specs, discovery claims and GitHub repositories. Every converter returns null for a null
 * input. Single-object converters pass each non-null string through uiRestMapper.trimmedString and
 * skip null fields, so the builder keeps its own default for them. Composite converters delegate
 * rather than repeat logic: list methods call the single-item overload per element, the config
 * wrappers call toRestModel, and identity mappings nest token spec conversion. The project key of
 * a mapping or token spec is derived from its scope through OIDCUtils.resolveProjectKey.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.rest.resource.oidc.OIDCConfigRestModel;
import org.jalrenor.access.server.rest.resource.ui.UiRestMapper;
import org.jalrenor.access.server.rest.resource.ui.github.oidc.UiGithubRepository;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.oidc.OIDCDiscovery;
import org.jalrenor.access.server.service.oidc.OIDCUtils;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component qualified "delegate", so injection points that name that
 * qualifier receive this implementation.
 */
@Component
@Qualifier("delegate")
public class UiOIDCRestMapperImpl_ implements UiOIDCRestMapper {

    /**
     * Field-injected source of trimmedString, used for every string copied in this class; an
     * instance built with new outside Spring leaves it null, and the first non-null string field
     * would then throw NullPointerException.
     */
    @Autowired
    private UiRestMapper uiRestMapper;

    /**
     * Maps a REST config to the entity; useDefaultProxy is copied unconditionally, while the
     * string fields are copied only when present.
     */
    @Override
    public OIDCConfig toEntity(OIDCConfigRestModel uiOidcConfigRestModel) {
        if ( uiOidcConfigRestModel == null ) {
            return null;
        }

        OIDCConfig.OIDCConfigBuilder oIDCConfig = OIDCConfig.builder();

        if ( uiOidcConfigRestModel.name() != null ) {
            oIDCConfig.name( uiRestMapper.trimmedString( uiOidcConfigRestModel.name() ) );
        }
        if ( uiOidcConfigRestModel.issuerUrl() != null ) {
            oIDCConfig.issuerUrl( uiRestMapper.trimmedString( uiOidcConfigRestModel.issuerUrl() ) );
        }
        if ( uiOidcConfigRestModel.audience() != null ) {
            oIDCConfig.audience( uiRestMapper.trimmedString( uiOidcConfigRestModel.audience() ) );
        }
        if ( uiOidcConfigRestModel.description() != null ) {
            oIDCConfig.description( uiRestMapper.trimmedString( uiOidcConfigRestModel.description() ) );
        }
        if ( uiOidcConfigRestModel.providerType() != null ) {
            oIDCConfig.providerType( uiRestMapper.trimmedString( uiOidcConfigRestModel.providerType() ) );
        }
        if ( uiOidcConfigRestModel.tokenIssuer() != null ) {
            oIDCConfig.tokenIssuer( uiRestMapper.trimmedString( uiOidcConfigRestModel.tokenIssuer() ) );
        }
        oIDCConfig.useDefaultProxy( uiOidcConfigRestModel.useDefaultProxy() );
        if ( uiOidcConfigRestModel.azureAppId() != null ) {
            oIDCConfig.azureAppId( uiRestMapper.trimmedString( uiOidcConfigRestModel.azureAppId() ) );
        }

        // Strict mode is on only for a provider that isGitHubProvider accepts and whose permissive
        // flag is off: GitHub with enablePermissiveConfiguration false gives true, GitHub with it
        // true gives false, and any other provider gives false. Because of short-circuit
        // evaluation, the permissive flag is read only for a GitHub provider.
        oIDCConfig.strictConfiguration(
                isGitHubProvider(uiOidcConfigRestModel.providerType()) && !uiOidcConfigRestModel.enablePermissiveConfiguration()
        );


        return oIDCConfig.build();
    }

    /**
     * Reverse of the REST-to-entity mapping; the permissive flag here is derived rather than
     * stored, so a round trip does not always reproduce the input.
     */
    @Override
    public OIDCConfigRestModel toRestModel(OIDCConfig oidcConfig) {
        if ( oidcConfig == null ) {
            return null;
        }

        OIDCConfigRestModel.OIDCConfigRestModelBuilder oIDCConfigRestModel = OIDCConfigRestModel.builder();

        if ( oidcConfig.name() != null ) {
            oIDCConfigRestModel.name( uiRestMapper.trimmedString( oidcConfig.name() ) );
        }
        if ( oidcConfig.issuerUrl() != null ) {
            oIDCConfigRestModel.issuerUrl( uiRestMapper.trimmedString( oidcConfig.issuerUrl() ) );
        }
        if ( oidcConfig.audience() != null ) {
            oIDCConfigRestModel.audience( uiRestMapper.trimmedString( oidcConfig.audience() ) );
        }
        if ( oidcConfig.description() != null ) {
            oIDCConfigRestModel.description( uiRestMapper.trimmedString( oidcConfig.description() ) );
        }
        if ( oidcConfig.providerType() != null ) {
            oIDCConfigRestModel.providerType( uiRestMapper.trimmedString( oidcConfig.providerType() ) );
        }
        if ( oidcConfig.tokenIssuer() != null ) {
            oIDCConfigRestModel.tokenIssuer( uiRestMapper.trimmedString( oidcConfig.tokenIssuer() ) );
        }
        oIDCConfigRestModel.useDefaultProxy( oidcConfig.useDefaultProxy() );
        if ( oidcConfig.azureAppId() != null ) {
            oIDCConfigRestModel.azureAppId( uiRestMapper.trimmedString( oidcConfig.azureAppId() ) );
        }

        // Inverts the stored flag: a non-GitHub config, which toEntity always saves with
        // strictConfiguration false, reads back as enablePermissiveConfiguration true even if the
        // client sent false.
        oIDCConfigRestModel.enablePermissiveConfiguration(
                !oidcConfig.strictConfiguration()
        );


        return oIDCConfigRestModel.build();

    }

    /**
     * Wraps only the converted config; nothing else on the wrapper is filled, and projectKey does
     * not affect the result.
     */
    @Override
    public UiOIDCConfigRestModel toResponseRestModel(OIDCConfig oidcConfig, String projectKey) {
        if ( oidcConfig == null ) {
            return null;
        }

        UiOIDCConfigRestModel.UiOIDCConfigRestModelBuilder uiOIDCConfigRestModel = UiOIDCConfigRestModel.builder();

        uiOIDCConfigRestModel.configRestModel( toRestModel( oidcConfig ) );

        return uiOIDCConfigRestModel.build();
    }

    /**
     * Keeps size and order of the input; a null element becomes a null entry because toRestModel
     * returns null for it.
     */
    @Override
    public List<OIDCConfigRestModel> toRestModels(List<OIDCConfig> oidcConfigs) {
        if ( oidcConfigs == null ) {
            return null;
        }

        List<OIDCConfigRestModel> list = new ArrayList<OIDCConfigRestModel>( oidcConfigs.size() );
        for ( OIDCConfig oIDCConfig : oidcConfigs ) {
            list.add( toRestModel( oIDCConfig ) );
        }

        return list;
    }

    /**
     * First fills the builder with the converted config, then hands that builder to mappingCount
     * with the service and project key. A non-null result from mappingCount is returned as is;
     * only when it returns null is the builder built here.
     */
    @Override
    public UiOIDCConfigRestModel toUiRestModel(OIDCConfig oidcConfig, OIDCService oidcService, String projectKey) {
        if ( oidcConfig == null ) {
            return null;
        }

        UiOIDCConfigRestModel.UiOIDCConfigRestModelBuilder uiOIDCConfigRestModel = UiOIDCConfigRestModel.builder();

        if ( oidcConfig != null ) {
            uiOIDCConfigRestModel.configRestModel( toRestModel( oidcConfig ) );
        }
        UiOIDCConfigRestModel target = mappingCount( uiOIDCConfigRestModel, oidcConfig, oidcService, projectKey );
        if ( target != null ) {
            return target;
        }

        return uiOIDCConfigRestModel.build();
    }

    /**
     * Element-wise conversion through the single-item overload; order is kept and null elements
     * map to null entries.
     */
    @Override
    public List<UiIdentityMappingResponseRestModel> toUiResponseRestModel(List<IdentityMapping> identityMapping) {
        if ( identityMapping == null ) {
            return null;
        }

        List<UiIdentityMappingResponseRestModel> list = new ArrayList<UiIdentityMappingResponseRestModel>( identityMapping.size() );
        for ( IdentityMapping identityMapping1 : identityMapping ) {
            list.add( toUiResponseRestModel( identityMapping1 ) );
        }

        return list;
    }

    /**
     * Wraps one mapping with its trimmed project key; the nested model comes from
     * toUiRestModel(IdentityMapping), which leaves the project key out.
     */
    @Override
    public UiIdentityMappingResponseRestModel toUiResponseRestModel(IdentityMapping identityMapping) {
        if ( identityMapping == null ) {
            return null;
        }

        UiIdentityMappingResponseRestModel.UiIdentityMappingResponseRestModelBuilder uiIdentityMappingResponseRestModel = UiIdentityMappingResponseRestModel.builder();

        if ( identityMapping.projectKey() != null ) {
            uiIdentityMappingResponseRestModel.projectKey( uiRestMapper.trimmedString( identityMapping.projectKey() ) );
        }
        uiIdentityMappingResponseRestModel.identityMappingRestModel( toUiRestModel( identityMapping ) );

        return uiIdentityMappingResponseRestModel.build();
    }

    /**
     * Builds the UI form of one identity mapping. Priority is copied without trimming since it is
     * not a string. Claims go through serialize and the token spec through the token-spec overload
     * of toUiRestModel with no null guard, so those helpers receive null when the entity lacks the
     * field; the token-spec overload returns null in that case.
     */
    @Override
    public UiIdentityMappingRestModel toUiRestModel(IdentityMapping identityMapping) {
        if ( identityMapping == null ) {
            return null;
        }

        UiIdentityMappingRestModel.UiIdentityMappingRestModelBuilder uiIdentityMappingRestModel = UiIdentityMappingRestModel.builder();

        if ( identityMapping.name() != null ) {
            uiIdentityMappingRestModel.name( uiRestMapper.trimmedString( identityMapping.name() ) );
        }
        if ( identityMapping.description() != null ) {
            uiIdentityMappingRestModel.description( uiRestMapper.trimmedString( identityMapping.description() ) );
        }
        if ( identityMapping.priority() != null ) {
            uiIdentityMappingRestModel.priority( identityMapping.priority() );
        }
        uiIdentityMappingRestModel.claims( serialize( identityMapping.claims() ) );
        uiIdentityMappingRestModel.tokenSpec( toUiRestModel( identityMapping.tokenSpec() ) );

        return uiIdentityMappingRestModel.build();
    }

    /**
     * The UI form lists services and an expiry instead of the entity's raw audience and expiresIn.
     * Services come from mapAudienceToService applied to the whole entity, and expiresIn goes
     * through toMinutes; the reverse direction uses resolveAudience and resolveExpiry.
     */
    @Override
    public UiOIDCTokenRequestEntityModel toUiRestModel(OIDCTokenRequestEntityModel tokenRequestEntityModel) {
        if ( tokenRequestEntityModel == null ) {
            return null;
        }

        UiOIDCTokenRequestEntityModel.UiOIDCTokenRequestEntityModelBuilder uiOIDCTokenRequestEntityModel = UiOIDCTokenRequestEntityModel.builder();

        if ( tokenRequestEntityModel.getUsername() != null ) {
            uiOIDCTokenRequestEntityModel.username( uiRestMapper.trimmedString( tokenRequestEntityModel.getUsername() ) );
        }
        if ( tokenRequestEntityModel.getScope() != null ) {
            uiOIDCTokenRequestEntityModel.scope( uiRestMapper.trimmedString( tokenRequestEntityModel.getScope() ) );
        }
        if ( tokenRequestEntityModel.getUsernamePattern() != null ) {
            uiOIDCTokenRequestEntityModel.usernamePattern( uiRestMapper.trimmedString( tokenRequestEntityModel.getUsernamePattern() ) );
        }
        if ( tokenRequestEntityModel.getGroupsPattern() != null ) {
            uiOIDCTokenRequestEntityModel.groupsPattern( uiRestMapper.trimmedString( tokenRequestEntityModel.getGroupsPattern() ) );
        }
        uiOIDCTokenRequestEntityModel.selfRevocable( tokenRequestEntityModel.isSelfRevocable() );
        uiOIDCTokenRequestEntityModel.services( mapAudienceToService( tokenRequestEntityModel ) );
        uiOIDCTokenRequestEntityModel.expiry( toMinutes( tokenRequestEntityModel.getExpiresIn() ) );

        return uiOIDCTokenRequestEntityModel.build();
    }

    /**
     * Builds the entity from the UI form; the tokenSpec null check guards both the nested
     * conversion and the project key, so a mapping without a token spec gets neither.
     */
    @Override
    public IdentityMapping toEntity(UiIdentityMappingRestModel identityMappingRestModel) {
        if ( identityMappingRestModel == null ) {
            return null;
        }

        IdentityMapping.IdentityMappingBuilder identityMapping = IdentityMapping.builder();

        if ( identityMappingRestModel.name() != null ) {
            identityMapping.name( uiRestMapper.trimmedString( identityMappingRestModel.name() ) );
        }
        if ( identityMappingRestModel.description() != null ) {
            identityMapping.description( uiRestMapper.trimmedString( identityMappingRestModel.description() ) );
        }
        if ( identityMappingRestModel.tokenSpec() != null ) {
            identityMapping.tokenSpec( toEntity( identityMappingRestModel.tokenSpec() ) );
        }
        if ( identityMappingRestModel.priority() != null ) {
            identityMapping.priority( identityMappingRestModel.priority() );
        }
        // Claims are deserialized unconditionally, so deserialize must accept a null claims value.
        identityMapping.claims( deserialize( identityMappingRestModel.claims() ) );
        if ( identityMappingRestModel.tokenSpec() != null ) {
            // Uses the scope as sent, untrimmed, while the nested token spec conversion stores a
            // trimmed scope.
            identityMapping.projectKey( OIDCUtils.resolveProjectKey( identityMappingRestModel.tokenSpec().getScope() ) );
        }

        return identityMapping.build();
    }

    /**
     * Unlike the other converters this builds a mutable entity through its no-arg constructor and
     * setters.
     */
    @Override
    public OIDCTokenRequestEntityModel toEntity(UiOIDCTokenRequestEntityModel tokenSpec) {
        if ( tokenSpec == null ) {
            return null;
        }

        OIDCTokenRequestEntityModel oIDCTokenRequestEntityModel = new OIDCTokenRequestEntityModel();

        if ( tokenSpec.getScope() != null ) {
            oIDCTokenRequestEntityModel.setScope( uiRestMapper.trimmedString( tokenSpec.getScope() ) );
        }
        if ( tokenSpec.getUsername() != null ) {
            oIDCTokenRequestEntityModel.setUsername( uiRestMapper.trimmedString( tokenSpec.getUsername() ) );
        }
        if ( tokenSpec.getUsernamePattern() != null ) {
            oIDCTokenRequestEntityModel.setUsernamePattern( uiRestMapper.trimmedString( tokenSpec.getUsernamePattern() ) );
        }
        if ( tokenSpec.getGroupsPattern() != null ) {
            oIDCTokenRequestEntityModel.setGroupsPattern( uiRestMapper.trimmedString( tokenSpec.getGroupsPattern() ) );
        }
        oIDCTokenRequestEntityModel.setSelfRevocable( tokenSpec.isSelfRevocable() );
        // Audience is computed from the selected services; an empty or null service set yields the
        // wildcard "*@*".
        oIDCTokenRequestEntityModel.setAudience( tokenSpec.resolveAudience() );
        oIDCTokenRequestEntityModel.setExpiresIn( resolveExpiry( tokenSpec.getExpiry() ) );
        // Called even when scope is null, and with the untrimmed scope, so resolveProjectKey sees
        // exactly what the client sent.
        oIDCTokenRequestEntityModel.setProjectKey( OIDCUtils.resolveProjectKey( tokenSpec.getScope() ) );

        return oIDCTokenRequestEntityModel;
    }

    /**
     * Copies the claims list into a new ArrayList so the response does not share the discovery
     * object's list; a null list stays null rather than becoming empty.
     */
    @Override
    public ClaimsSupportedRestModel toRestModel(OIDCDiscovery oidcDiscovery) {
        if ( oidcDiscovery == null ) {
            return null;
        }

        List<String> claimsSupported = null;

        List<String> list = oidcDiscovery.getClaimsSupported();
        if ( list != null ) {
            claimsSupported = new ArrayList<String>( list );
        }

        ClaimsSupportedRestModel claimsSupportedRestModel = new ClaimsSupportedRestModel( claimsSupported );

        return claimsSupportedRestModel;
    }

    /**
     * Element-wise conversion through the single-repository overload, keeping order; null elements
     * map to null entries.
     */
    @Override
    public List<GithubRepository> toEntity(List<UiGithubRepository> repositories) {
        if ( repositories == null ) {
            return null;
        }

        List<GithubRepository> list = new ArrayList<GithubRepository>( repositories.size() );
        for ( UiGithubRepository uiGithubRepository : repositories ) {
            list.add( toEntity( uiGithubRepository ) );
        }

        return list;
    }

    /**
     * Every field is a string, so each non-null one is trimmed and null ones are left unset on the
     * builder.
     */
    @Override
    public GithubRepository toEntity(UiGithubRepository repositories) {
        if ( repositories == null ) {
            return null;
        }

        GithubRepository.GithubRepositoryBuilder githubRepository = GithubRepository.builder();

        if ( repositories.id() != null ) {
            githubRepository.id( uiRestMapper.trimmedString( repositories.id() ) );
        }
        if ( repositories.name() != null ) {
            githubRepository.name( uiRestMapper.trimmedString( repositories.name() ) );
        }
        if ( repositories.url() != null ) {
            githubRepository.url( uiRestMapper.trimmedString( repositories.url() ) );
        }
        if ( repositories.installationId() != null ) {
            githubRepository.installationId( uiRestMapper.trimmedString( repositories.installationId() ) );
        }
        if ( repositories.organization() != null ) {
            githubRepository.organization( uiRestMapper.trimmedString( repositories.organization() ) );
        }
        if ( repositories.defaultBranch() != null ) {
            githubRepository.defaultBranch( uiRestMapper.trimmedString( repositories.defaultBranch() ) );
        }

        return githubRepository.build();
    }
}
