/*
 * Declares the mapping between integration REST models and entities. With componentModel spring,
 * its implementation is a Spring bean injected into the resource. Null source properties are
 * skipped rather than copied, unmapped targets are ignored, and the outbound internal and custom
 * flags are either true or null.
 */
package org.jalrenor.access.server.rest.resource.integration;

import org.jalrenor.access.server.model.CentralIntegrationEntity;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface IntegrationRestMapper {
    IntegrationEntity toIntegrationEntity(IntegrationRestModel integrationRestModel);

    CentralIntegrationEntity toIntegrationCentralEntity(CentralIntegrationRequestModel integrationRestModel);

    @Mappings({
            // For example, internal=false maps to null and internal=true maps to true, so the
            // model never holds false. The inbound mapping copies the flags only when they are
            // non-null.
            @Mapping(target = "internal", expression = "java(!integrationEntity.isInternal() ? null : true)"),
            @Mapping(target = "custom", expression = "java(!integrationEntity.isCustom() ? null : true)")
    })
    IntegrationRestModel toIntegrationRestModel(IntegrationEntity integrationEntity);

    IntegrationTemplateRestModel toIntegrationTemplateRestModel(IntegrationTemplateEntity integrationEntity);
}
