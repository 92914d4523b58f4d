/*
 * Exposes log-shipping configuration over REST under /v1/logshipping/config. A POST hands the
 * submitted JSON config to LogShippingService, and a GET reads it back. Both methods use the one
 * service instance and return JSON, and each falls back to a local value when the service holds no
 * config.
 */
package org.jalrenor.access.server.rest.resource.logshippping;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.logshipping.LogShippingConfig;
import org.jalrenor.access.server.service.logshipping.LogShippingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/logshipping")
public class LogShippingResource {

    private final LogShippingService service;

    @Autowired
    public LogShippingResource(LogShippingService logShippingService) {
        this.service = logShippingService;
    }

    @POST
    @Path("config")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response setConfig(LogShippingConfig config) {
        log.trace("Logshipping config: `{}`", config);
        service.setConfig(config);
        // Responds with the config the service reports after storing, or with the submitted config
        // if the service reports none.
        return Response.ok(service.getConfig().orElse(config)).build();
    }

    @GET
    @Path("config")
    @Produces("application/json; charset=UTF-8")
    public Response getConfig() {
        return Response.ok(service.getConfig().orElse(LogShippingService.DEFAULT_CONFIG)).build();
    }
}
