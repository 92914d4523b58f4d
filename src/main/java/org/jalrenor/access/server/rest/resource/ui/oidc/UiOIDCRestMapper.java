/*
 * Converts between OIDC configuration and identity-mapping REST, UI and domain models. MapStruct
 * generates the implementation as a Spring bean, and UiOIDCRestMapperDecorator wraps it to add
 * permission flags. Null sources map to null, every property is null-checked, and unmapped target
 * properties are silently ignored. The default methods supply the custom logic used in mapping
 * expressions: expiry unit conversion, audience-to-service translation, JSON claim serialization
 * and GitHub provider detection. @Context parameters such as projectKey and OIDCService are not
 * mapped as sources. They are available only to the after-mapping hook and the decorator.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.rest.resource.oidc.OIDCConfigRestModel;
import org.jalrenor.access.server.rest.resource.tokens.RequestEntityModel;
import org.jalrenor.access.server.rest.resource.ui.UiRestMapper;
import org.jalrenor.access.server.rest.resource.ui.github.oidc.UiGithubRepository;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.auth.oidc.ServiceMapping;
import org.jalrenor.access.server.service.oidc.OIDCDiscovery;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.jalrenor.common.JsonUtils;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.DecoratedWith;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValueMappingStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, nullValueMappingStrategy = NullValueMappingStrategy.RETURN_NULL,
        unmappedTargetPolicy = ReportingPolicy.IGNORE, uses = UiRestMapper.class,
        componentModel = "spring")
@DecoratedWith(UiOIDCRestMapperDecorator.class)
public interface UiOIDCRestMapper {

    /**
     * strictConfiguration is true only for a GitHub or GitHub Enterprise provider that did not
     * enable permissive configuration. For example, providerType "github" with permissive false
     * gives true, and "Okta" gives false whatever the flag says.
     */
    @Mapping(target = "strictConfiguration", expression = "java(isGitHubProvider(uiOidcConfigRestModel.providerType()) && !uiOidcConfigRestModel.enablePermissiveConfiguration())")
    OIDCConfig toEntity(OIDCConfigRestModel uiOidcConfigRestModel);

    /**
     * This is the inverse of toEntity, so a non-GitHub provider, stored with strict false, is
     * reported with enablePermissiveConfiguration true.
     */
    @Mapping(target = "enablePermissiveConfiguration", expression = "java(!oidcConfig.strictConfiguration())")
    OIDCConfigRestModel toRestModel(OIDCConfig oidcConfig);

    /**
     * This method has no OIDCService context, so the mappingCount hook, which needs one, applies
     * only to toUiRestModel.
     */
    @Mapping(target = "configRestModel", expression = "java(toRestModel(oidcConfig))")
    UiOIDCConfigRestModel toResponseRestModel(OIDCConfig oidcConfig, @Context String projectKey);

    List<OIDCConfigRestModel> toRestModels(List<OIDCConfig> oidcConfigs);

    /**
     * The whole config becomes the nested configRestModel through toRestModel. The two context
     * values feed the mappingCount hook.
     */
    @Mapping(target = "configRestModel", source = "oidcConfig")
    UiOIDCConfigRestModel toUiRestModel(OIDCConfig oidcConfig, @Context OIDCService oidcService, @Context String projectKey);

    /**
     * The decorator overrides this, so a null or empty list yields an empty list and each element
     * passes through the readOnly logic.
     */
    List<UiIdentityMappingResponseRestModel> toUiResponseRestModel(List<IdentityMapping> identityMapping);

    @Mapping(target = "identityMappingRestModel", expression = "java(toUiRestModel(identityMapping))")
    UiIdentityMappingResponseRestModel toUiResponseRestModel(IdentityMapping identityMapping);

    @Mappings({
            // The claims map is stored in the UI model as a JSON string, and deserialize in
            // toEntity reverses it. The token spec is converted through the token-model overload
            // below.
            @Mapping(target = "claims", expression = "java(serialize(identityMapping.claims()))"),
            @Mapping(target = "tokenSpec", expression = "java(toUiRestModel(identityMapping.tokenSpec()))")})
    UiIdentityMappingRestModel toUiRestModel(IdentityMapping identityMapping);

    @Mappings({
            // The expiry is converted from seconds to whole minutes; for example, expiresIn 7200
            // becomes expiry 120.
            @Mapping(target = "services", expression = "java(mapAudienceToService(tokenRequestEntityModel))"),
            @Mapping(target = "expiry", expression = "java(toMinutes(tokenRequestEntityModel.getExpiresIn()))"),
    })
    UiOIDCTokenRequestEntityModel toUiRestModel(OIDCTokenRequestEntityModel tokenRequestEntityModel);

    @Mappings({
            // The projectKey is derived from the token spec's scope rather than read from the
            // body, so a scope change also moves the mapping's project.
            @Mapping(target = "claims", expression = "java(deserialize(identityMappingRestModel.claims()))"),
            @Mapping(target = "projectKey", expression = "java(org.jalrenor.access.server.service.oidc.OIDCUtils.resolveProjectKey(identityMappingRestModel.tokenSpec().getScope()))"),
    })
    IdentityMapping toEntity(UiIdentityMappingRestModel identityMappingRestModel);

    @Mappings({
            // The expiry is converted from UI minutes to seconds, with a default for a missing or
            // non-positive value. The audience is computed by the spec itself.
            @Mapping(target = "audience", expression = "java(tokenSpec.resolveAudience())"),
            @Mapping(target = "expiresIn", expression = "java(resolveExpiry(tokenSpec.getExpiry()))"),
            @Mapping(target = "projectKey", expression = "java(org.jalrenor.access.server.service.oidc.OIDCUtils.resolveProjectKey(tokenSpec.getScope()))"),
    })
    OIDCTokenRequestEntityModel toEntity(UiOIDCTokenRequestEntityModel tokenSpec);

    ClaimsSupportedRestModel toRestModel(OIDCDiscovery oidcDiscovery);

    List<GithubRepository> toEntity(List<UiGithubRepository> repositories);

    GithubRepository toEntity(UiGithubRepository repository);

    /**
     * A null, zero or negative expiry falls back to 3600 minutes, which is 216000 seconds.
     * Otherwise the value is treated as minutes; for example, 30 becomes 1800 seconds.
     */
    default long resolveExpiry(Long expiry) {
        if (expiry == null || expiry <= 0) {
            return Duration.of(3600, ChronoUnit.MINUTES).toSeconds();
        }
        return Duration.of(expiry, ChronoUnit.MINUTES).toSeconds();
    }

    /**
     * The conversion truncates: 3599 seconds gives 59 minutes and 90 seconds gives 1.
     */
    default long toMinutes(long expiry) {
        return Duration.of(expiry, ChronoUnit.SECONDS).toMinutes();
    }

    @AfterMapping
    default UiOIDCConfigRestModel mappingCount(@MappingTarget UiOIDCConfigRestModel.UiOIDCConfigRestModelBuilder builder,
                                               OIDCConfig oidcConfig, @Context OIDCService oidcService,
                                               @Context String projectKey) {
        // Fills mappingCount with the service's count for this config name within projectKey, then
        // returns the built model.
        return builder.mappingCount(oidcService.countMappings(oidcConfig.name(), projectKey))
                .build();
    }

    @AfterMapping
    default void clearAudience(@MappingTarget RequestEntityModel requestEntityModel) {
        requestEntityModel.setAudience(null);
    }

    default Set<String> mapAudienceToService(TokenRequestEntityModel tokenSpec) {
        // A blank or null audience maps to no services.
        if (StringUtils.isBlank(tokenSpec.getAudience())) {
            return Collections.emptySet();
        }
        // Uses substring containment, so one audience string can match several ServiceMapping
        // entries. Products are collected into a Set, so duplicates collapse.
        return Arrays.stream(ServiceMapping.values())
                .filter(serviceMapping -> tokenSpec.getAudience()
                        .contains(serviceMapping.getAudience()))
                .map(ServiceMapping::getProduct)
                .collect(Collectors.toSet());
    }


    default Map<String, Object> deserialize(String claims) {
        // Parses the stored JSON string into a mutable HashMap for the entity's claims.
        return JsonUtils.getInstance().readValue(claims, new TypeReference<HashMap<String, Object>>() {
        });
    }

    default String serialize(Map<String, Object> claims) {
        return JsonUtils.getInstance().writeValueAsString(claims);
    }

    default boolean isGitHubProvider(String providerType) {
        // Matches the exact names only, ignoring case: "github enterprise" matches, but
        // "GitHub-Enterprise" does not.
        return "GitHub".equalsIgnoreCase(providerType) || "GitHub Enterprise".equalsIgnoreCase(providerType);
    }
}
