/*
 * Serves the service topology as JSON under /v1/topology and lets a service admin remove one node
 * of a service. GET reads the node list from TopologyService and maps each node through
 * TopologyMapper.MAPPER. Endpoints are then stripped unless the caller passes
 * isInternalMcOrServiceAdmin. DELETE calls assertServiceAdmin before asking TopologyService to
 * drop the node, and answers 204 No Content with the cache-control header from RestUtils.
 */
package org.jalrenor.access.server.rest.resource.topology;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.rest.topology.ServiceInfoResponse;
import org.jalrenor.access.rest.topology.TopologyResponse;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.ServiceNode;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.endpoint.TopologyService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/v1/topology")
@Component
public class TopologyResource {

    private static final Logger log = LoggerFactory.getLogger(TopologyResource.class);

    private final AuthorizationService authService;
    private final TopologyService topologyService;

    @Autowired
    public TopologyResource(AuthorizationService authService, TopologyService topologyService) {
        this.authService = authService;
        this.topologyService = topologyService;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public TopologyResponse getTopology(@QueryParam("enriched") boolean enriched) {
        return buildTopologyResponse(enriched, authService.isInternalMcOrServiceAdmin());
    }

    @DELETE
    @Path("{serviceId}/{nodeId}")
    public Response deleteNode(@PathParam("serviceId") ServiceId serviceId, @PathParam("nodeId") String nodeId) {
        // The authorization call runs before deleteNode, so the node is only touched after this
        // check returns. A false result from deleteNode is reported as a NotFoundException.
        authService.assertServiceAdmin();
        if (!topologyService.deleteNode(serviceId, nodeId)) {
            throw new NotFoundException("Service not found");
        }
        return Response.noContent().cacheControl(RestUtils.getCacheControl()).build();
    }

    private TopologyResponse buildTopologyResponse(boolean enriched, boolean isServiceAdmin) {
        // Every node is first mapped with its endpoints, whatever the caller's role.
        List<ServiceNode> topology = topologyService.getTopology(enriched);
        List<ServiceInfoResponse> serviceInfoResponses =
                topology.stream().map(TopologyMapper.MAPPER::serviceNodeToServiceInfoResponse).collect(Collectors.toList());

        // Callers that fail the admin check get a second pass that rebuilds each response without
        // endpoints, so ports, paths and secure flags reach only callers passing that check.
        if (!isServiceAdmin) {
            List<ServiceInfoResponse> responseWithoutEndpoints = serviceInfoResponses.stream()
                    .map(TopologyMapper.MAPPER::toServiceInfoResponseWitoutEndpoints).collect(Collectors.toList());

            return TopologyResponse.builder().services(responseWithoutEndpoints).build();
        }
        return TopologyResponse.builder().services(serviceInfoResponses).build();
    }
}
