/*
 * Declares MapStruct conversions between the stored HttpSsoSetting and its two REST shapes, the UI
 * model and the auth model. Target fields with no source are ignored, each source value is
 * null-checked before it is set, and the mapper is registered as a Spring bean.
 */
package org.jalrenor.access.server.rest.resource.ui.httpsso;

import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.rest.resource.auth.HttpSsoSettingRestModel;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        componentModel = "spring"
)
public interface HttpSsoRestMapper {
    HttpSsoSetting toEntity(HttpSsoSettingUiRestModel source);

    HttpSsoSettingUiRestModel toUiRestModel(HttpSsoSetting source);

    HttpSsoSetting toEntity(HttpSsoSettingRestModel source);

    HttpSsoSettingRestModel toRestModel(HttpSsoSetting source);
}
