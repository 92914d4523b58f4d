/*
 * Declares how OAuth provider REST models and the general OAuth settings map to and from domain
 * objects, for injection as a Spring bean. Entities built from requests are never marked central,
 * and secrets read back are masked. The enable and enabled field names are paired in each
 * direction, and target fields that have no mapping are ignored.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import jakarta.validation.Valid;

import java.util.List;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS, collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED, unmappedTargetPolicy = ReportingPolicy.IGNORE, componentModel = "spring")
public interface OAuthProvidersRestMapper {
    String PASSWORD_PLACEHOLDER = "********************";

    @Mapping(target = "central", constant = "false")
    OAuthProviderSetting toEntity(@Valid OAuthProviderSettingRestModel request);

    List<OAuthProviderSettingRestModel> fromEntities(List<OAuthProviderSetting> settings);

    /**
     * Yields the fixed placeholder when a secret is stored and null when it is blank, so the
     * stored value never leaves this mapping.
     */
    @Mapping(target = "clientSecret", expression = "java(org.apache.commons.lang3.StringUtils.isBlank(setting.clientSecret()) ? null : PASSWORD_PLACEHOLDER)")
    OAuthProviderSettingRestModel fromEntity(OAuthProviderSetting setting);

    @Mapping(target = "enabled", source = "enable")
    OAuthProviderGeneralSettingsRequest fromEntity(OAuthProvidersGeneralSettings generalSettings);

    @Mapping(target = "enable", source = "enabled")
    OAuthProvidersGeneralSettings toEntity(OAuthProviderGeneralSettingsRequest settings);
}
