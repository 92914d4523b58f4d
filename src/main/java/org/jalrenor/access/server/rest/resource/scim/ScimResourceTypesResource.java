/*
 * Serves the SCIM ResourceTypes discovery endpoint. It builds a location URL from the base URL of
 * the current request and passes it to ScimService, which returns the set of resource type models.
 * That set is wrapped in a single-page list response.
 */
package org.jalrenor.access.server.rest.resource.scim;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Set;

import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.resource.scim.models.ScimResourceTypeResponseListModel;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlServiceImpl;
import org.jalrenor.access.server.service.scim.ScimService;
import org.jalrenor.access.server.service.scim.models.ScimResourceTypeModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/scim/v2/ResourceTypes")
public class ScimResourceTypesResource {

    private static final Logger log = LoggerFactory.getLogger(ScimResourceTypesResource.class);

    private final ScimService scimService;
    private final ArtifactoryCustomUrlServiceImpl artifactoryCustomUrlService;

    /**
     * Injected per request by JAX-RS. buildResourceTypeLocation needs it to work out the base URL
     * the client reached.
     */
    @Context
    private HttpServletRequest request;

    public ScimResourceTypesResource(ArtifactoryCustomUrlServiceImpl artifactoryCustomUrlService,
        ScimService scimService) {
        this.scimService = scimService;
        this.artifactoryCustomUrlService = artifactoryCustomUrlService;
    }

    private String buildResourceTypeLocation() {
        // The base URL is resolved from the incoming request. The fixed suffix includes an /api
        // prefix that the class's @Path value does not.
        String baseUrl = artifactoryCustomUrlService.getBaseUrl(request);
        // For a base URL B, the location is B/api/v1/scim/v2/ResourceTypes.
        return baseUrl + "/api/v1/scim/v2/ResourceTypes";
    }

    @GET
    @Produces({"application/scim+json", "application/json; charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response getResourceTypes() {
        log.debug("ResourceTypes request.");
        String resourceTypeLocation = buildResourceTypeLocation();
        // The service receives the computed location and builds the resource type set with it.
        Set<ScimResourceTypeModel> resources = scimService.getResourceTypes(resourceTypeLocation);
        // All types are returned in one page: totalResults and itemsPerPage both equal the set
        // size, and startIndex is 1. For example, two types give (2, 2, 1).
        ScimResourceTypeResponseListModel scimResourceTypeResponseListModel = new ScimResourceTypeResponseListModel(
            resources.size(), resources.size(), 1, resources);
        // The list model is returned as the entity and serialized by the JAX-RS message body
        // writer.
        return Response.ok(scimResourceTypeResponseListModel)
            .build();
    }
}
