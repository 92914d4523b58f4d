/*
 * Implements OIDCRestMapper by hand-written builder code that follows the interface's mapping
 * rules. Every method returns null for null input and copies only non-null reference properties,
 * so unset builder fields keep their builder defaults. Primitive booleans are copied
 * unconditionally. Identity mapping conversions call the token-spec map methods for their nested
 * tokenSpec, and the token response reads through two null-tolerant helpers.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.oidc.OIDCTokenExchangeModel;
import org.jalrenor.access.server.service.oidc.OIDCUtils;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.token.JwtAccessToken;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the resource and sub-resource receive this class wherever
 * OIDCRestMapper is injected.
 */
@Component
public class OIDCRestMapperImpl implements OIDCRestMapper {

    @Override
    public OIDCConfig toEntity(OIDCConfigRestModel oidcConfigRestModel) {
        // Null input gives null output, the same rule every public method in this class follows.
        if (oidcConfigRestModel == null) {
            return null;
        }

        OIDCConfig.OIDCConfigBuilder oIDCConfig = OIDCConfig.builder();

        // A missing provider type becomes "generic", the same default the interface declares.
        if (oidcConfigRestModel.providerType() != null) {
            oIDCConfig.providerType(oidcConfigRestModel.providerType());
        }
        else {
            oIDCConfig.providerType("generic");
        }

        if (oidcConfigRestModel.name() != null) {
            oIDCConfig.name(oidcConfigRestModel.name());
        }

        if (oidcConfigRestModel.issuerUrl() != null) {
            oIDCConfig.issuerUrl(oidcConfigRestModel.issuerUrl());
        }

        if (oidcConfigRestModel.audience() != null) {
            oIDCConfig.audience(oidcConfigRestModel.audience());
        }

        if (oidcConfigRestModel.description() != null) {
            oIDCConfig.description(oidcConfigRestModel.description());
        }

        if (oidcConfigRestModel.tokenIssuer() != null) {
            oIDCConfig.tokenIssuer(oidcConfigRestModel.tokenIssuer());
        }

        // useDefaultProxy is a primitive on the request, so it is always copied and defaults to
        // false when absent.
        oIDCConfig.useDefaultProxy(oidcConfigRestModel.useDefaultProxy());

        if (oidcConfigRestModel.azureAppId() != null) {
            oIDCConfig.azureAppId(oidcConfigRestModel.azureAppId());
        }

        // This tests the request's raw provider type, not the "generic" default applied above, so
        // a null type gives false. For example, "github" with permissive off gives true, "github"
        // with permissive on gives false, and "generic" always gives false.
        oIDCConfig.strictConfiguration("GitHub".equalsIgnoreCase(oidcConfigRestModel.providerType())
                && !oidcConfigRestModel.enablePermissiveConfiguration());

        return oIDCConfig.build();
    }

    @Override
    public OIDCConfigRestModel toRestModel(OIDCConfig oidcConfig) {
        if (oidcConfig == null) {
            return null;
        }

        OIDCConfigRestModel.OIDCConfigRestModelBuilder oIDCConfigRestModel = OIDCConfigRestModel.builder();

        if (oidcConfig.name() != null) {
            oIDCConfigRestModel.name(oidcConfig.name());
        }

        if (oidcConfig.issuerUrl() != null) {
            oIDCConfigRestModel.issuerUrl(oidcConfig.issuerUrl());
        }

        if (oidcConfig.audience() != null) {
            oIDCConfigRestModel.audience(oidcConfig.audience());
        }

        if (oidcConfig.description() != null) {
            oIDCConfigRestModel.description(oidcConfig.description());
        }

        if (oidcConfig.providerType() != null) {
            oIDCConfigRestModel.providerType(oidcConfig.providerType());
        }

        if (oidcConfig.tokenIssuer() != null) {
            oIDCConfigRestModel.tokenIssuer(oidcConfig.tokenIssuer());
        }

        oIDCConfigRestModel.useDefaultProxy(oidcConfig.useDefaultProxy());

        if (oidcConfig.azureAppId() != null) {
            oIDCConfigRestModel.azureAppId(oidcConfig.azureAppId());
        }

        // The inverse of the toEntity rule: a stored GitHub strict config reads back as permissive
        // false, and any non-strict config as permissive true.
        oIDCConfigRestModel.enablePermissiveConfiguration(!oidcConfig.strictConfiguration());

        return oIDCConfigRestModel.build();
    }

    @Override
    public IdentityMapping toEntity(IdentityMappingRestModel identityMappingRestModel) {
        if (identityMappingRestModel == null) {
            return null;
        }

        IdentityMapping.IdentityMappingBuilder identityMapping = IdentityMapping.builder();

        if (identityMappingRestModel.name() != null) {
            identityMapping.name(identityMappingRestModel.name());
        }

        if (identityMappingRestModel.description() != null) {
            identityMapping.description(identityMappingRestModel.description());
        }

        // Claims are copied into a new LinkedHashMap. The entity then owns its own map, which
        // keeps the source's iteration order.
        Map<String, Object> map = identityMappingRestModel.claims();
        if (map != null) {
            identityMapping.claims(new LinkedHashMap<String, Object>(map));
        }

        if (identityMappingRestModel.tokenSpec() != null) {
            // The nested token spec goes through map(OIDCRequestEntityModel), which applies the
            // 3600 default and derives audience and project key.
            identityMapping.tokenSpec(map(identityMappingRestModel.tokenSpec()));
        }

        if (identityMappingRestModel.priority() != null) {
            identityMapping.priority(identityMappingRestModel.priority());
        }

        // The scope is read with no null guard on tokenSpec, so every identity mapping passed here
        // must carry a tokenSpec.
        identityMapping.projectKey(OIDCUtils.resolveProjectKey(identityMappingRestModel.tokenSpec()
                .getScope()));

        return identityMapping.build();
    }

    @Override
    public OIDCTokenRequestEntityModel map(OIDCRequestEntityModel tokenSpec) {
        if (tokenSpec == null) {
            return null;
        }

        OIDCTokenRequestEntityModel oIDCTokenRequestEntityModel = new OIDCTokenRequestEntityModel();

        // A missing lifetime defaults to 3600, so a spec without expiresIn still yields a one-hour
        // setting.
        if (tokenSpec.getExpiresIn() != null) {
            oIDCTokenRequestEntityModel.setExpiresIn(tokenSpec.getExpiresIn());
        }
        else {
            oIDCTokenRequestEntityModel.setExpiresIn(3600L);
        }

        if (tokenSpec.getScope() != null) {
            oIDCTokenRequestEntityModel.setScope(tokenSpec.getScope());
        }

        if (tokenSpec.getUsername() != null) {
            oIDCTokenRequestEntityModel.setUsername(tokenSpec.getUsername());
        }

        if (tokenSpec.getUsernamePattern() != null) {
            oIDCTokenRequestEntityModel.setUsernamePattern(tokenSpec.getUsernamePattern());
        }

        if (tokenSpec.getGroupsPattern() != null) {
            oIDCTokenRequestEntityModel.setGroupsPattern(tokenSpec.getGroupsPattern());
        }

        // selfRevocable is a primitive and is always copied.
        oIDCTokenRequestEntityModel.setSelfRevocable(tokenSpec.isSelfRevocable());

        // The audience is computed by the source model, not copied field by field.
        oIDCTokenRequestEntityModel.setAudience(tokenSpec.resolveAudience());

        // The project key is derived from the scope, mirroring the identity mapping conversion.
        oIDCTokenRequestEntityModel.setProjectKey(OIDCUtils.resolveProjectKey(tokenSpec.getScope()));

        return oIDCTokenRequestEntityModel;
    }

    @Override
    public List<IdentityMappingResponseRestModel> toResponseRestModel(List<IdentityMapping> identityMapping) {
        if (identityMapping == null) {
            return null;
        }

        // The list is presized to the input's size and keeps element order. A null element maps to
        // a null entry.
        List<IdentityMappingResponseRestModel> list = new ArrayList<IdentityMappingResponseRestModel>(identityMapping.size());
        for (IdentityMapping identityMapping1 : identityMapping) {
            list.add(toResponseRestModel(identityMapping1));
        }

        return list;
    }

    @Override
    public IdentityMappingResponseRestModel toResponseRestModel(IdentityMapping identityMapping) {
        if (identityMapping == null) {
            return null;
        }

        IdentityMappingResponseRestModel.IdentityMappingResponseRestModelBuilder identityMappingResponseRestModel = IdentityMappingResponseRestModel.builder();

        // The project key is exposed at the top level. The full mapping, including the same
        // tokenSpec-derived data, is nested beside it.
        if (identityMapping.projectKey() != null) {
            identityMappingResponseRestModel.projectKey(identityMapping.projectKey());
        }

        identityMappingResponseRestModel.identityMappingRestModel(toRestModel(identityMapping));

        return identityMappingResponseRestModel.build();
    }

    @Override
    public IdentityMappingRestModel toRestModel(IdentityMapping identityMapping) {
        if (identityMapping == null) {
            return null;
        }

        IdentityMappingRestModel.IdentityMappingRestModelBuilder identityMappingRestModel = IdentityMappingRestModel.builder();

        if (identityMapping.name() != null) {
            identityMappingRestModel.name(identityMapping.name());
        }

        if (identityMapping.description() != null) {
            identityMappingRestModel.description(identityMapping.description());
        }

        Map<String, Object> map = identityMapping.claims();
        if (map != null) {
            identityMappingRestModel.claims(new LinkedHashMap<String, Object>(map));
        }

        if (identityMapping.tokenSpec() != null) {
            identityMappingRestModel.tokenSpec(map(identityMapping.tokenSpec()));
        }

        if (identityMapping.priority() != null) {
            identityMappingRestModel.priority(identityMapping.priority());
        }

        return identityMappingRestModel.build();
    }

    @Override
    public OIDCRequestEntityModel map(OIDCTokenRequestEntityModel tokenSpec) {
        if (tokenSpec == null) {
            return null;
        }

        OIDCRequestEntityModel.OIDCRequestEntityModelBuilder oIDCRequestEntityModel = OIDCRequestEntityModel.builder();

        if (tokenSpec.getUsername() != null) {
            oIDCRequestEntityModel.username(tokenSpec.getUsername());
        }

        if (tokenSpec.getScope() != null) {
            oIDCRequestEntityModel.scope(tokenSpec.getScope());
        }

        if (tokenSpec.getAudience() != null) {
            oIDCRequestEntityModel.audience(tokenSpec.getAudience());
        }

        if (tokenSpec.getExpiresIn() != null) {
            oIDCRequestEntityModel.expiresIn(tokenSpec.getExpiresIn());
        }

        if (tokenSpec.getUsernamePattern() != null) {
            oIDCRequestEntityModel.usernamePattern(tokenSpec.getUsernamePattern());
        }

        if (tokenSpec.getGroupsPattern() != null) {
            oIDCRequestEntityModel.groupsPattern(tokenSpec.getGroupsPattern());
        }

        oIDCRequestEntityModel.selfRevocable(tokenSpec.isSelfRevocable());

        return oIDCRequestEntityModel.build();
    }

    /**
     * Every request field is copied by name into the service-layer exchange model.
     */
    @Override
    public OIDCTokenExchangeModel toEntity(OIDCTokenExchangeRequest tokenExchangeRequest) {
        if (tokenExchangeRequest == null) {
            return null;
        }

        OIDCTokenExchangeModel.OIDCTokenExchangeModelBuilder oIDCTokenExchangeModel = OIDCTokenExchangeModel.builder();

        if (tokenExchangeRequest.grantType() != null) {
            oIDCTokenExchangeModel.grantType(tokenExchangeRequest.grantType());
        }

        if (tokenExchangeRequest.subjectTokenType() != null) {
            oIDCTokenExchangeModel.subjectTokenType(tokenExchangeRequest.subjectTokenType());
        }

        if (tokenExchangeRequest.subjectToken() != null) {
            oIDCTokenExchangeModel.subjectToken(tokenExchangeRequest.subjectToken());
        }

        if (tokenExchangeRequest.providerName() != null) {
            oIDCTokenExchangeModel.providerName(tokenExchangeRequest.providerName());
        }

        if (tokenExchangeRequest.projectKey() != null) {
            oIDCTokenExchangeModel.projectKey(tokenExchangeRequest.projectKey());
        }

        if (tokenExchangeRequest.applicationKey() != null) {
            oIDCTokenExchangeModel.applicationKey(tokenExchangeRequest.applicationKey());
        }

        if (tokenExchangeRequest.identityMappingName() != null) {
            oIDCTokenExchangeModel.identityMappingName(tokenExchangeRequest.identityMappingName());
        }

        // includeReferenceToken is a primitive and is always copied.
        oIDCTokenExchangeModel.includeReferenceToken(tokenExchangeRequest.includeReferenceToken());

        if (tokenExchangeRequest.providerType() != null) {
            oIDCTokenExchangeModel.providerType(tokenExchangeRequest.providerType());
        }

        if (tokenExchangeRequest.jobId() != null) {
            oIDCTokenExchangeModel.jobId(tokenExchangeRequest.jobId());
        }

        if (tokenExchangeRequest.runId() != null) {
            oIDCTokenExchangeModel.runId(tokenExchangeRequest.runId());
        }

        if (tokenExchangeRequest.repo() != null) {
            oIDCTokenExchangeModel.repo(tokenExchangeRequest.repo());
        }

        if (tokenExchangeRequest.revision() != null) {
            oIDCTokenExchangeModel.revision(tokenExchangeRequest.revision());
        }

        if (tokenExchangeRequest.branch() != null) {
            oIDCTokenExchangeModel.branch(tokenExchangeRequest.branch());
        }

        return oIDCTokenExchangeModel.build();
    }

    @Override
    public OIDCTokenResponseModel toRestModel(CreatedSignedToken token) {
        if (token == null) {
            return null;
        }

        // The locals start as null and are only overwritten when the token supplies a value, so an
        // absent part leaves its response field null.
        String accessToken = null;
        Long expiresIn = null;
        String referenceToken = null;

        // The helper returns null when the access token is absent instead of throwing.
        String tokenValue = tokenAccessTokenTokenValue(token);
        if (tokenValue != null) {
            accessToken = tokenValue;
        }

        // The lifetime comes from the token spec, not from the JWT, and is null when no spec is
        // attached.
        Long expiresIn1 = tokenTokenSpecExpiresIn(token);
        if (expiresIn1 != null) {
            expiresIn = expiresIn1;
        }

        // The reference token is present only when one was issued, for example when
        // includeReferenceToken was requested, and stays null otherwise.
        if (token.getReferenceToken() != null) {
            referenceToken = token.getReferenceToken();
        }

        // These fixed values follow the OAuth 2.0 token exchange response fields for a bearer
        // access token.
        String tokenType = "Bearer";
        String issuedTokenType = "urn:ietf:params:oauth:token-type:access_token";
        // Unlike the helpers, this line calls getSubject on the access token directly, so it
        // requires a non-null access token. The raw subject is used when tryExtractUsername yields
        // nothing.
        String username = SubjectFQN.tryExtractUsername(token.getAccessToken().getSubject())
                .orElse(token.getAccessToken().getSubject());

        // The arguments follow the response constructor's parameter order: value, type, lifetime,
        // issued type, username, reference token.
        OIDCTokenResponseModel oIDCTokenResponseModel = new OIDCTokenResponseModel(accessToken, tokenType, expiresIn,
                issuedTokenType, username, referenceToken);

        return oIDCTokenResponseModel;
    }

    /**
     * A null-safe read of accessToken.tokenValue, used for the accessToken mapping.
     */
    private String tokenAccessTokenTokenValue(CreatedSignedToken createdSignedToken) {
        JwtAccessToken accessToken = createdSignedToken.getAccessToken();
        if (accessToken == null) {
            return null;
        }
        return accessToken.getTokenValue();
    }

    /**
     * A null-safe read of tokenSpec.expiresIn, used for the expiresIn mapping.
     */
    private Long tokenTokenSpecExpiresIn(CreatedSignedToken createdSignedToken) {
        TokenSpec tokenSpec = createdSignedToken.getTokenSpec();
        if (tokenSpec == null) {
            return null;
        }
        return tokenSpec.getExpiresIn();
    }
}
