/*
 * Declares the conversions between the REST records and the domain objects for single providers,
 * provider lists and the general settings, implemented as a Spring bean by
 * UiOAuthProvidersRestMapperImpl. Unmapped target fields are ignored, and each source property is
 * null-checked before it is copied.
 */
package org.jalrenor.access.server.rest.resource.ui.oauth;

import java.util.List;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * MapStruct mapper for managing OAuth providers settings REST objects.
 */
@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public interface UiOAuthProvidersRestMapper {
    /**
     * The REST id and secret become the entity's clientId and clientSecret. central is a constant
     * false, so every entity built from a UI model is non-central.
     */
    @Mappings({
            @Mapping(target = "clientId", source = "id"),
            @Mapping(target = "clientSecret", source = "secret"),
            @Mapping(target = "central", constant = "false")
    })
    OAuthProviderSetting toEntity(UiOAuthProviderSettingRestModel restModel);

    /**
     * Reverse of toEntity; central has no counterpart in the REST record and is dropped.
     */
    @Mappings({
            @Mapping(target = "id", source = "clientId"),
            @Mapping(target = "secret", source = "clientSecret")
    })
    UiOAuthProviderSettingRestModel fromEntity(OAuthProviderSetting entity);

    /**
     * Converts each element through fromEntity.
     */
    List<UiOAuthProviderSettingRestModel> fromEntities(List<OAuthProviderSetting> settings);

    /**
     * Only the flag name differs: REST enabled maps to the entity's enable.
     */
    @Mapping(target = "enable", source = "enabled")
    OAuthProvidersGeneralSettings toEntity(UiOAuthGeneralSettingsRequest settings);

    @Mapping(target = "enabled", source = "enable")
    UiOAuthGeneralSettingsRequest fromEntity(OAuthProvidersGeneralSettings settings);
}
