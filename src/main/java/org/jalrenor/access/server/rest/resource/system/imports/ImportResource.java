/*
 * Provides the REST endpoint POST /v1/import/entities for importing security entities. The request
 * body arrives as an unparsed JSON string and is handed to ImportService. On normal return, the
 * endpoint replies with a fixed OK message and the shared cache-control header.
 */
package org.jalrenor.access.server.rest.resource.system.imports;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.service.imports.ImportService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/import")
public class ImportResource {
    private static final Logger log = LoggerFactory.getLogger(ImportResource.class);

    private final ImportService importService;

    @Autowired
    public ImportResource(ImportService importService) {
        this.importService = importService;
    }

    @POST
    @Path("entities")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response importSecurityEntities(String requestAsJson) {
        log.debug("importSecurityEntities request");

        importService.importSecurityEntities(requestAsJson);

        MessageModel message = new MessageModel("OK", "Security entities imported successfully.", null);
        // This builds a 200 response from the OK message and applies the cache-control settings
        // from RestUtils.
        return Response.ok(message, MediaType.APPLICATION_JSON + "; charset=UTF-8").cacheControl(RestUtils.getCacheControl()).build();
    }
}
