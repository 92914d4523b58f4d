/*
 * MapStruct mapper, generated as a Spring bean, that converts SAML settings and general settings
 * between REST models and entities. Source properties are null-checked before being set, unmapped
 * target properties are ignored silently, and collections are filled through adder methods where
 * present.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import java.util.List;

import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface UiSamlRestMapper {

    SamlSetting toEntity(UiSamlSettingRestModel restModel);

    UiSamlSettingRestModel toRestModel(SamlSetting entity);

    /**
     * Each element is mapped through toRestModel(SamlSetting).
     */
    List<UiSamlSettingRestModel> toRestModels(List<SamlSetting> entities);

    /**
     * Overloads are chosen by parameter type, so this one builds SamlGeneralSetting from the
     * request's enable flag.
     */
    SamlGeneralSetting toEntity(UiSamlGeneralSettingsRequest request);

    UiSamlGeneralSettingsResponse toRestModel(SamlGeneralSetting entity);

    /**
     * MapStruct runs this after every generated mapping whose target is SamlSetting, so entities
     * made by toEntity have their strings trimmed by SamlSetting.trimStringValues.
     */
    @AfterMapping
    default SamlSetting trimStringValues(@MappingTarget SamlSetting samlSetting) {
        return samlSetting.trimStringValues();
    }

}
