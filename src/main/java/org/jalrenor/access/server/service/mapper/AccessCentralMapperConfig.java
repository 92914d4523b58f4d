package org.jalrenor.access.server.service.mapper;

import org.mapstruct.MapperConfig;
import org.mapstruct.ReportingPolicy;

/**
 * The shared configuration of the MapStruct mappers.
 */
@MapperConfig(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface AccessCentralMapperConfig {
}
