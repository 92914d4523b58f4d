/*
 * Serves a read-only JSON listing of worker event definitions at /v1/workers/events, letting
 * WorkerEventService supply the list only after AuthorizationService has checked that the caller
 * is a service admin.
 */
package org.jalrenor.access.server.rest.resource.worker;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.util.List;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.worker.WorkerEventDefinition;
import org.jalrenor.access.server.service.worker.WorkerEventService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/workers/events")
public class WorkerEventResource {

    private final AuthorizationService authorizationService;
    private final WorkerEventService workerEventsService;

    @Autowired
    public WorkerEventResource(AuthorizationService authorizationService, WorkerEventService workerEventsService) {
        this.authorizationService = authorizationService;
        this.workerEventsService = workerEventsService;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    @SuppressWarnings("UnusedDeclaration")
    public List<WorkerEventDefinition> listEvents() {
        // The check runs before the lookup, so the event list is fetched only when this call
        // returns normally.
        authorizationService.assertServiceAdmin();
        // The service's list is returned as the response body.
        return workerEventsService.getEvents();
    }
}
