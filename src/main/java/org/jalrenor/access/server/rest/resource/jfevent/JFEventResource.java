/*
 * Serves admin-only REST endpoints under /v1/events. They return a domain catalog, read once from
 * a classpath resource, and check subscription requests against one accepted user domain and its
 * known event types. Every endpoint calls authorizationService.assertServiceAdmin, either directly
 * or through notImplemented. validate delegates to verify, which returns null on success or a
 * ready 400 response. Error bodies are built as an ErrorsModel holding a code and a message.
 */
package org.jalrenor.access.server.rest.resource.jfevent;

import jakarta.annotation.Nullable;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.jfevent.DomainAndEventTypes;
import org.jalrenor.jfevent.event.DomainId;
import org.jalrenor.jfevent.event.EventType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/events")
@Slf4j
public class JFEventResource {
    public static final String MISSING_INPUT_ERROR_MESSAGE = "Missing input";
    private final AuthorizationService authorizationService;
    /**
     * Raw JSON text of domains.json, loaded once at construction and returned unchanged by
     * getDomains.
     */
    private final String domains;

    @Autowired
    public JFEventResource(AuthorizationService authorizationService) throws IOException {
        this.authorizationService = authorizationService;
        // The resource is looked up relative to this class's package. requireNonNull turns a
        // missing file into a NullPointerException, so the bean fails to construct instead of
        // holding null. try-with-resources closes the stream after reading.
        try (var in = Objects.requireNonNull(getClass().getResourceAsStream("domains.json"))) {
            domains = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    @GET
    @Path("domains")
    public Response getDomains() {
        authorizationService.assertServiceAdmin();
        // The body is sent as a plain string, and the explicit JSON media type tells clients to
        // parse it as JSON.
        return Response.ok(domains).type(MediaType.APPLICATION_JSON).build();
    }

    @POST
    @Path("subscriptions/validate")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response validate(@Nullable Subscription subscription) {
        authorizationService.assertServiceAdmin();
        var errorResponse = verify(subscription);
        if (errorResponse != null) {
            log.debug("Validation of subscription {} failed with: {}", subscription, errorResponse);
            return errorResponse;
        }
        return ok();
    }

    /**
     * Performs no authorization check of its own. Returns null when the subscription is
     * acceptable, otherwise a 400 response naming the first problem found.
     */
    @Nullable
    public Response verify(@Nullable Subscription subscription) {
        if (subscription == null || subscription.eventFilterData() == null) {
            return badRequest(MISSING_INPUT_ERROR_MESSAGE);
        }
        // Only the user domain is accepted. Any other domain id falls to the else branch and
        // yields "Unknown domain".
        if (DomainAndEventTypes.USER_DOMAIN.equals(new DomainId(subscription.eventFilterData().domainId()))) {
            if (subscription.eventFilterData().eventTypes() == null) {
                return badRequest("Missing event types");
            }
            // Every listed type must be in EVENT_TYPES, and the first unknown one ends the check.
            // An empty set passes this loop and is caught just below, so [] gives "Missing event
            // types", while a set holding one unknown name gives "Unknown event type".
            for (String type : subscription.eventFilterData().eventTypes()) {
                if (!DomainAndEventTypes.EVENT_TYPES.contains(new EventType(type))) {
                    return badRequest("Unknown event type");
                }
            }
            if (subscription.eventFilterData().eventTypes().isEmpty()) {
                return badRequest("Missing event types");
            }
        } else {
            return badRequest("Unknown domain");
        }
        return null;
    }

    @POST
    @Path("subscriptions/setup")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response setup(@Nullable Subscription sub) {
        return notImplemented();
    }

    @POST
    @Path("subscriptions/cleanup")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response cleanup(@Nullable Subscription sub) {
        return notImplemented();
    }

    /**
     * Checks service-admin rights, then answers 404 with a NOT_FOUND error body. setup and cleanup
     * both return this, so neither reads its argument.
     */
    private Response notImplemented() {
        authorizationService.assertServiceAdmin();
        return Response.status(Response.Status.NOT_FOUND)
                .entity(ErrorsModel.builder().error("NOT_FOUND", "Not implemented").build())
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private static Response ok() {
        return Response.ok().type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Wraps the message in an ErrorsModel with code BAD_REQUEST; every failure path of verify uses
     * this shape.
     */
    private static Response badRequest(String message) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder().error("BAD_REQUEST", message).build())
                .type(MediaType.APPLICATION_JSON).build();
    }
}
