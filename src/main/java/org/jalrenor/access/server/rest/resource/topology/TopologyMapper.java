/*
 * Declares the MapStruct contract that turns a stored ServiceNode into a ServiceInfoResponse and
 * copies a response without its endpoints. MAPPER is the shared instance that callers use.
 */
package org.jalrenor.access.server.rest.resource.topology;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.factory.Mappers;

@Mapper(config = AccessCentralMapperConfig.class)
public interface TopologyMapper {

    TopologyMapper MAPPER = Mappers.getMapper(TopologyMapper.class);

    /**
     * The node's lastUpdated value becomes lastHeartbeat in the response, and the other fields map
     * by matching name.
     */
    @Mapping(source = "lastUpdated", target = "lastHeartbeat")
    ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode service);

    @Mapping(target = "endpoints", ignore = true)
    ServiceInfoResponse toServiceInfoResponseWitoutEndpoints(ServiceInfoResponse service);
}
