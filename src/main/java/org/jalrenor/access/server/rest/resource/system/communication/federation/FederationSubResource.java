/*
 * Exposes REST endpoints for managing federation peers: one that accepts incoming change sets from
 * other servers and three admin-only ones that register, fully resynchronize or remove a named
 * peer server. Each handler checks authorization first, then validates its input, then delegates
 * to FederationService and turns the outcome into an HTTP status. The class keeps no state beyond
 * its two injected services, and declares no class-level path of its own.
 */
package org.jalrenor.access.server.rest.resource.system.communication.federation;

import java.util.Collections;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.rest.system.federation.FederationSubscriptionRequest;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.federation.FederationService;
import org.jalrenor.access.server.service.server.FederationServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FederationSubResource {
    private static final Logger log = LoggerFactory.getLogger(FederationSubResource.class);
    private final AuthorizationService authorizationService;
    private final FederationService federationService;

    @Autowired
    public FederationSubResource(AuthorizationService authorizationService, FederationService federationService) {
        this.authorizationService = authorizationService;
        this.federationService = federationService;
    }

    @POST
    @Path("sync")
    @Consumes("application/json; charset=UTF-8")
    public Response doSync(String federationChangesJson) {
        // Only callers holding the internal-federation scope get past this; the JSON body is
        // handed on as a raw string, so any parsing or validation happens inside
        // applyChangeOnServer.
        authorizationService.assertLoggedInHasAnyScope(Collections.singletonList("internal-federation"));

        federationService.applyChangeOnServer(federationChangesJson);

        // Answers 202 with a JSON content type but no entity.
        return Response.status(Response.Status.ACCEPTED)
                .type("application/json; charset=UTF-8")
                .build();
    }

    @POST
    @Consumes("application/json; charset=UTF-8")
    public Response registerNewServer(FederationSubscriptionRequest federationSubscriptionRequest) {
        authorizationService.assertServiceAdmin();
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so a name of "
        // " is rejected just as a missing one is.
        if (federationSubscriptionRequest == null
                || StringUtils.isBlank(federationSubscriptionRequest.getName())
                || StringUtils.isBlank(federationSubscriptionRequest.getUrl())) {
            throw new IllegalArgumentException("Body must contain federation new member name and url");
        }

        FederationServer serverSpec = FederationServer.builder().name(federationSubscriptionRequest.getName())
                .url(federationSubscriptionRequest.getUrl()).build();
        // The log line below runs only if createServer returns without throwing.
        federationService.createServer(serverSpec);

        log.info("Registered federation server {} with base url {}", serverSpec.getName(), serverSpec.getUrl());
        return Response.status(Response.Status.CREATED).build();
    }

    @PUT
    @Path("{name}/full_broadcast")
    public Response startFullSync(@PathParam("name") String serverName) {
        authorizationService.assertServiceAdmin();

        if (StringUtils.isBlank(serverName)) {
            throw new IllegalArgumentException("Server name is required");
        }

        // A false result from fullSync yields 304 and skips the log line; true yields 204.
        if (!federationService.fullSync(serverName)) {
            return Response.status(Response.Status.NOT_MODIFIED).build();
        }
        log.info("Running federation full sync on server {}", serverName);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("{name}")
    public Response deleteServer(@PathParam("name") String serverName) {
        authorizationService.assertServiceAdmin();

        // Answers 204 whenever deleteServer returns without throwing.
        federationService.deleteServer(serverName);

        log.info("Deleted federation server {}", serverName);
        return Response.status(Response.Status.NO_CONTENT).build();
    }
}
