/*
 * Declares the MapStruct conversions between OIDC REST models and the server's domain and token
 * types, in both directions. Most fields copy by name. The annotations add defaults for provider
 * type and token lifetime, derive strictConfiguration and enablePermissiveConfiguration as
 * inverses, and compute project keys and audiences from token specs. Identity mapping conversions
 * call the token-spec conversions for their nested tokenSpec.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import java.util.List;

import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.oidc.OIDCTokenExchangeModel;
import org.jalrenor.access.server.service.oidc.OIDCUtils;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Generates a Spring bean that null-checks every source property before setting it and silently
 * skips unmapped target properties. The imports make OIDCService, OIDCUtils and SubjectFQN
 * resolvable inside the expression strings below.
 */
@Mapper(
    componentModel = "spring",
    collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
    unmappedTargetPolicy = ReportingPolicy.IGNORE,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    imports = {OIDCService.class, OIDCUtils.class, SubjectFQN.class}
)
public interface OIDCRestMapper {

    @Mappings({
        // A null provider type becomes "generic" on the entity.
        @Mapping(target = "providerType",
                source = "providerType",
                defaultValue = "generic"),
        @Mapping(
                target = "strictConfiguration",
                expression = "java(OIDCService.PROVIDER_TYPE_GITHUB.equalsIgnoreCase(oidcConfigRestModel.providerType()) && !oidcConfigRestModel.enablePermissiveConfiguration())"
        )
    })
    OIDCConfig toEntity(OIDCConfigRestModel oidcConfigRestModel);

    // This reverses the toEntity rule, so a non-GitHub config reads back with
    // enablePermissiveConfiguration set to true.
    @Mapping(target = "enablePermissiveConfiguration", expression = "java(!oidcConfig.strictConfiguration())")
    OIDCConfigRestModel toRestModel(OIDCConfig oidcConfig);

    // The project key is not sent by the client. It is derived from the token spec's scope, so
    // tokenSpec must be present.
    @Mapping(target = "projectKey",
            expression = "java(OIDCUtils.resolveProjectKey(identityMappingRestModel.tokenSpec().getScope()))")
    IdentityMapping toEntity(IdentityMappingRestModel identityMappingRestModel);

    @Mappings({
            // The audience comes from resolveAudience() rather than a plain copy. A missing
            // expiresIn becomes 3600.
            @Mapping(target = "audience", expression = "java(tokenSpec.resolveAudience())"),
            @Mapping(target = "expiresIn",
                    source = "expiresIn",
                    defaultValue = "3600L"),
            @Mapping(target = "projectKey",
                    expression = "java(OIDCUtils.resolveProjectKey(tokenSpec.getScope()))")
    })
    OIDCTokenRequestEntityModel map(OIDCRequestEntityModel tokenSpec);

    // Each list element goes through the single-mapping overload below.
    List<IdentityMappingResponseRestModel> toResponseRestModel(List<IdentityMapping> identityMapping);

            // Nests the full identity mapping REST model alongside the top-level fields copied by
            // name, such as projectKey.
            @Mapping(target = "identityMappingRestModel", expression = "java(toRestModel(identityMapping))")
    IdentityMappingResponseRestModel toResponseRestModel(IdentityMapping identityMapping);

    IdentityMappingRestModel toRestModel(IdentityMapping identityMapping);

    OIDCRequestEntityModel map(OIDCTokenRequestEntityModel tokenSpec);

     OIDCTokenExchangeModel toEntity(OIDCTokenExchangeRequest tokenExchangeRequest);

            @Mappings({
                    // The access token value and its lifetime are read from nested properties. The
                    // token type constants follow the OAuth token exchange response shape. The
                    // username is taken from the subject, falling back to the raw subject when no
                    // username can be extracted.
                    @Mapping(target = "accessToken", source = "token.accessToken.tokenValue"),
                    @Mapping(target = "expiresIn", source = "token.tokenSpec.expiresIn"),
                    @Mapping(target = "tokenType", constant = "Bearer"),
                    @Mapping(target = "issuedTokenType", constant = "urn:ietf:params:oauth:token-type:access_token"),
                    @Mapping(target = "username", expression = "java(SubjectFQN.tryExtractUsername(token.getAccessToken().getSubject()).orElse(token.getAccessToken().getSubject()))")
            })
    OIDCTokenResponseModel toRestModel(CreatedSignedToken token);

}
