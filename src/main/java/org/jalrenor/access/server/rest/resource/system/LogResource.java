/*
 * Lets a service administrator change a Logback logger's level at runtime with POST
 * /v1/log/{package}/{level}. The admin check runs before anything is touched; the logger is then
 * looked up by name, its level is set, and an empty 204 response is returned.
 */
package org.jalrenor.access.server.rest.resource.system;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("/v1/log")
@Component
@Slf4j
public class LogResource {

    private final AuthorizationService authorizationService;

    @Autowired
    public LogResource(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    @POST
    @Path("{package}/{level}")
    public Response serviceId(@PathParam("package") String selectedPackage, @PathParam("level") String level) {
        authorizationService.assertServiceAdmin();
        // The cast works only while Logback is the SLF4J backend; any other binding throws
        // ClassCastException here.
        val lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger packageLogger = lc.getLogger(selectedPackage);
        // Level.toLevel falls back to DEBUG for an unrecognized name, so a typo such as "WARNN"
        // turns on DEBUG rather than failing.
        packageLogger.setLevel(Level.toLevel(level));
        log.debug("Log level sent to {} for {}", level, selectedPackage);
        return Response.noContent().build();
    }
}
