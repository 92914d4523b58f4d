/*
 * Declares the conversions between SAML entities and their REST forms, both for named per-provider
 * settings and for the single global enable flag, with Spring supplying the implementation as a
 * bean. A null check guards every source property, and unmapped target properties are ignored
 * rather than reported. Every SamlSetting built from a REST model then passes through the trimming
 * hook below.
 */
package org.jalrenor.access.server.rest.resource.saml;

import java.util.List;

import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * Mapper between Saml entities and Saml dto's.
 */
@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE, componentModel = "spring")
public interface SamlRestMapper {
    SamlSetting toEntity(SamlSettingRestModel samlSettingRestModel);

    SamlSettingRestModel toRestModel(SamlSetting samlSetting);

    List<SamlSettingRestModel> toRestModels(List<SamlSetting> samlSetting);

    SamlGeneralSetting toEntity(SamlGeneralSettingsRequest samlGeneralSettingsRestModel);

    SamlGeneralSettingsResponse toRestModel(SamlGeneralSetting samlGeneralSetting);

    /**
     * After mapping, trims the string values of the mapped setting.
     */
    @AfterMapping
    default SamlSetting trimStringValues(@MappingTarget SamlSetting samlSetting) {
        // The hook's return value matters: the implementation returns it as the mapping result,
        // falling back to the freshly built setting only when this returns null.
        return samlSetting.trimStringValues();
    }
}
