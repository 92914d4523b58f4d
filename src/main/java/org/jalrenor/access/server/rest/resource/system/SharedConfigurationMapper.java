/*
 * MapStruct generates a Spring bean from this interface that copies a SharedConfigurationSpec into
 * a SharedConfigurationModel, applying the shared AccessCentralMapperConfig settings.
 */
package org.jalrenor.access.server.rest.resource.system;

import org.jalrenor.access.rest.system.SharedConfigurationModel;
import org.jalrenor.access.server.service.configuration.SharedConfigurationSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface SharedConfigurationMapper {
    SharedConfigurationModel toSharedConfigurationModel(SharedConfigurationSpec spec);
}
