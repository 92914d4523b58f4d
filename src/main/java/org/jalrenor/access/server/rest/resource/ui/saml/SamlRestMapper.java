/*
 * Declares two-way conversion between the SamlSetting model and its REST record as a Spring
 * component, copying only non-null source properties and raising no report for target properties
 * without a source.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import org.jalrenor.access.server.model.SamlSetting;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        componentModel = "spring",
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface SamlRestMapper {

    SamlSetting toEntity(SamlSettingRestModel samlSettingRestModel);

    SamlSettingRestModel toRestModel(SamlSetting samlSetting);
}
