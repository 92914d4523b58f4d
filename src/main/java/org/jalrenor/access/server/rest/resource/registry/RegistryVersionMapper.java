/*
 * MapStruct mapper turning a DbNode into a NodeVersion entry.
 */
package org.jalrenor.access.server.rest.resource.registry;

import org.jalrenor.access.server.db.entity.DbNode;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(config = AccessCentralMapperConfig.class)
public interface RegistryVersionMapper {
    /**
     * Mappers.getMapper locates the implementation class at runtime.
     */
    RegistryVersionMapper MAPPER = Mappers.getMapper(RegistryVersionMapper.class);

    NodeVersionResponse.NodeVersion map(DbNode dbNode);
}
