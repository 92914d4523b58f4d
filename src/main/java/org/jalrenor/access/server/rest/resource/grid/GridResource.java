/*
 * Serves a GET endpoint that reports this Access Service's formatted ID and the federation servers
 * marked active. getFederationStatus reads the ID from SystemService and the full server list from
 * FederationServersService. It keeps only the active entries as name/url pairs and sets the
 * configured flag from whether any remain. The response is written as JSON with snake_case
 * property names.
 */
package org.jalrenor.access.server.rest.resource.grid;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.service.server.FederationServer;
import org.jalrenor.access.server.service.server.FederationServersService;
import org.jalrenor.access.server.service.system.SystemService;
import org.springframework.stereotype.Component;

/**
 * REST resource for Grid operations.
 *
 * <p>{@link #getFederationStatus()} exposes the Access Service ID together with
 * whether a federation server list with active servers is configured.</p>
 */
@Slf4j
@Path("/v1/grid")
@Component
public class GridResource {

    private final FederationServersService federationServersService;
    private final SystemService systemService;

    public GridResource(FederationServersService federationServersService, SystemService systemService) {
        this.federationServersService = federationServersService;
        this.systemService = systemService;
    }

    @GET
    @Path("federation/status")
    @Produces("application/json; charset=UTF-8")
    @AllowedPermissionScope("internal:mc:x")
    public Response getFederationStatus() {
        String serviceId = systemService.getAccessServiceId().getFormattedName();
        List<FederationServer> allServers = federationServersService.findAllServers();

        // Inactive servers are dropped here, so with three registered servers of which one is
        // active, the servers list holds a single entry.
        List<FederationStatusResponse.ServerInfo> serverInfos = allServers.stream()
                .filter(FederationServer::getActive)
                .map(server -> FederationStatusResponse.ServerInfo.builder()
                        .name(server.getName())
                        .url(server.getUrl())
                        .build())
                .toList();

        // configured is true exactly when at least one active server remains; an empty or
        // all-inactive list yields false with an empty servers array.
        FederationStatusResponse response = FederationStatusResponse.builder()
                .serviceId(serviceId)
                .configured(!serverInfos.isEmpty())
                .servers(serverInfos)
                .build();

        // The count logged covers active servers only, matching the size of the returned list.
        log.debug("Federation status: serviceId={}, configured={}, activeServers={}",
                serviceId, response.isConfigured(), serverInfos.size());

        return Response.ok().entity(response).build();
    }

}
