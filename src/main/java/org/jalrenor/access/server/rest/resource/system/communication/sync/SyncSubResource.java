/*
 * Exposes one POST endpoint for applying a sync change sent by another node to this server. The
 * class has no @Path of its own, so JAX-RS does not expose it as a root resource. It only matches
 * requests when some other resource hands it out as a sub-resource. Each request first checks the
 * caller's scope through AuthorizationService, then passes the deserialized SyncChange to
 * SyncService.
 */
package org.jalrenor.access.server.rest.resource.system.communication.sync;

import java.util.Collections;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.communication.sync.SyncService;
import org.jalrenor.app.sync.SyncChange;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncSubResource {
    private final AuthorizationService authorizationService;
    private final SyncService syncService;

    @Autowired
    public SyncSubResource(AuthorizationService authorizationService, SyncService syncService) {
        this.authorizationService = authorizationService;
        this.syncService = syncService;
    }

    /**
     * The scope check comes before applyChangeOnServer. If it rejects the caller by throwing, the
     * change is never applied.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response doSync(SyncChange syncChange) {
        // Make sure user is authenticated and has the internal sync scope
        authorizationService.assertLoggedInHasAnyScope(Collections.singletonList("internal-sync"));
        // Apply the change coming from client on this server
        syncService.applyChangeOnServer(syncChange);
        MessageModel message = new MessageModel("OK", "Synced successfully.", null);
        // This responds with 202 Accepted rather than 200. The JSON content type is set on the
        // response here because the method declares no @Produces.
        return Response.status(Response.Status.ACCEPTED).entity(message).type(MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }
}
