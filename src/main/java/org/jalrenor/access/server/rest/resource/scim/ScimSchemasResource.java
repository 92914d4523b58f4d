/*
 * Serves the SCIM Schemas endpoints. One returns all schemas as a single JSON tree from
 * ScimService; the other looks one up by id and answers 404 when the service's Optional is empty.
 * Both need the identities read scope and reply with application/json.
 */
package org.jalrenor.access.server.rest.resource.scim;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.service.scim.ScimService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/scim/v2/Schemas")
public class ScimSchemasResource {

    private static final Logger log = LoggerFactory.getLogger(ScimSchemasResource.class);

    private final ScimService scimService;

    public ScimSchemasResource(ScimService scimService) {
        this.scimService = scimService;
    }

    @GET
    @Produces({"application/json", "application/json"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response getSchemas() {
        log.info("Received request for all SCIM schemas - delegating to service layer");
        JsonNode schemas = scimService.getAllSchemas();
        // The media type is set explicitly on the response along with the JSON tree entity.
        return Response.ok(schemas, "application/json").build();
    }

    @GET
    @Path("/{schemaId}")
    @Produces({"application/json", "application/json"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response getSchema(@PathParam("schemaId") String schemaId) {
        log.info("Received request for SCIM schema with id: {} - delegating to service layer", schemaId);
        // A present Optional gives 200 with the schema. An absent one gives 404 with an empty body
        // and a warning log.
        return scimService.getSchemaById(schemaId)
            .map(schema -> {
                log.debug("Returning schema for id: {}", schemaId);
                return Response.ok(schema, "application/json").build();
            })
            .orElseGet(() -> {
                log.warn("SCIM schema not found for id: {}", schemaId);
                return Response.status(Response.Status.NOT_FOUND).build();
            });
    }
}
