/*
 * Turns ServiceNode records into ServiceInfoResponse objects by hand through their builders, and
 * makes copies of existing responses that leave out endpoints. A node's endpoint list goes through
 * endpointListToEndpointResponseList, which maps each element with endpointToEndpointResponse.
 * Each of the four methods returns null for a null argument instead of throwing.
 */
package org.jalrenor.access.server.rest.resource.topology;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.mapstruct.factory.Mappers;

public class TopologyMapperImpl implements TopologyMapper {

    /**
     * Supplies serviceIdMap, which converts the node's service id. It is fetched once for each
     * mapper instance through MapStruct's factory.
     */
    private final AccessBaseMapper accessBaseMapper = Mappers.getMapper(AccessBaseMapper.class);

    @Override
    public ServiceInfoResponse serviceNodeToServiceInfoResponse(ServiceNode service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        // The node's lastUpdated timestamp is reported as lastHeartbeat.
        serviceInfoResponse.lastHeartbeat(service.getLastUpdated());
        serviceInfoResponse.serviceId(accessBaseMapper.serviceIdMap(service.getServiceId()));
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.version(service.getVersion());
        serviceInfoResponse.revision(service.getRevision());
        serviceInfoResponse.created(service.getCreated());
        // A null endpoint list stays null, and an empty list maps to a new empty list.
        serviceInfoResponse.endpoints(endpointListToEndpointResponseList(service.getEndpoints()));

        return serviceInfoResponse.build();
    }

    @Override
    public ServiceInfoResponse toServiceInfoResponseWitoutEndpoints(ServiceInfoResponse service) {
        if (service == null) {
            return null;
        }

        ServiceInfoResponse.ServiceInfoResponseBuilder serviceInfoResponse = ServiceInfoResponse.builder();

        // Sets the same nine fields as serviceNodeToServiceInfoResponse but never calls endpoints
        // on this builder, so endpoint details from the source response are not carried into the
        // copy.
        serviceInfoResponse.serviceId(service.getServiceId());
        serviceInfoResponse.nodeId(service.getNodeId());
        serviceInfoResponse.routerId(service.getRouterId());
        serviceInfoResponse.ip(service.getIp());
        serviceInfoResponse.state(service.getState());
        serviceInfoResponse.lastHeartbeat(service.getLastHeartbeat());
        serviceInfoResponse.version(service.getVersion());
        serviceInfoResponse.revision(service.getRevision());
        serviceInfoResponse.created(service.getCreated());

        return serviceInfoResponse.build();
    }

    protected ServiceInfoResponse.EndpointResponse endpointToEndpointResponse(ServiceNode.Endpoint endpoint) {
        if (endpoint == null) {
            return null;
        }

        ServiceInfoResponse.EndpointResponse.EndpointResponseBuilder endpointResponse = ServiceInfoResponse.EndpointResponse.builder();

        endpointResponse.port(endpoint.getPort());
        endpointResponse.secure(endpoint.isSecure());
        // Paths are copied into a new ArrayList, so the response does not share the node's list.
        // When the node has no path list, paths is left unset on the builder.
        List<String> list = endpoint.getPaths();
        if (list != null) {
            endpointResponse.paths(new ArrayList<>(list));
        }

        return endpointResponse.build();
    }

    protected List<ServiceInfoResponse.EndpointResponse> endpointListToEndpointResponseList(List<ServiceNode.Endpoint> list) {
        if (list == null) {
            return null;
        }

        // The list is sized to the input length, and each element is mapped in order. A null
        // element stays a null entry, so three endpoints with one null give three entries.
        List<ServiceInfoResponse.EndpointResponse> list1 = new ArrayList<>(list.size());
        for (ServiceNode.Endpoint endpoint : list) {
            list1.add(endpointToEndpointResponse(endpoint));
        }

        return list1;
    }
}
