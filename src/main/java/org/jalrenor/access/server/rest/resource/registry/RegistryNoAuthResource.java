/*
 * Exposes POST endpoints under /v1/registry that need no authentication and trade a raw JWT
 * request body for a token from JoinService, passing along the caller's User-Agent. The plain join
 * returns 201 with the token wrapped in a JSON model. The router join returns 200 with the bare
 * token string and also forwards an override query flag.
 */
package org.jalrenor.access.server.rest.resource.registry;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import org.jalrenor.access.server.service.registry.JoinService;
import org.jalrenor.access.token.JwtToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registry resource that doesn't require auth
 */
@Component
@Path("/v1/registry")
public class RegistryNoAuthResource {

    private static final Logger log = LoggerFactory.getLogger(RegistryNoAuthResource.class);

    /**
     * Request headers supplied through JAX-RS context injection; both endpoints read the
     * User-Agent from them through getUserAgent, which also copes with a null value.
     */
    @Context
    HttpHeaders headers;
    private final JoinService joinService;

    @Autowired
    public RegistryNoAuthResource(JoinService joinService) {
        this.joinService = joinService;
    }

    @POST
    @Path("join")
    @Produces(MediaType.APPLICATION_JSON)
    public Response join(String jwtStr) {
        log.debug("Join request");

        JwtToken token = joinService.join(jwtStr, getUserAgent(headers));
        return Response.status(Response.Status.CREATED).entity(new JoinResponseModel(token.getTokenValue())).build();
    }

    @POST
    @Path("join/router")
    @Produces(MediaType.TEXT_PLAIN)
    public Response joinRouter(@QueryParam("override") boolean override, String jwtStr) {
        log.debug("Router join request");

        JwtToken token = joinService.joinRouter(jwtStr, getUserAgent(headers), override);
        return Response.status(Response.Status.OK).entity(token.getTokenValue()).build();
    }

    public String getUserAgent(@Context HttpHeaders headers) {
        // Returns an empty string when headers is null or the User-Agent header is missing, so
        // JoinService never receives null for it.
        return Optional.ofNullable(headers)
            .map(requestHeaders -> requestHeaders.getHeaderString(HttpHeaders.USER_AGENT))
            .orElse("");
    }
}
