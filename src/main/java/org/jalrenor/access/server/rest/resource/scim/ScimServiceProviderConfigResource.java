/*
 * Serves the SCIM ServiceProviderConfig discovery document. It fetches the config model from
 * ScimService on each request and returns it unchanged, behind the identities read scope.
 */
package org.jalrenor.access.server.rest.resource.scim;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.service.scim.ScimService;
import org.jalrenor.access.server.service.scim.models.ScimServiceProviderConfigModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/scim/v2/ServiceProviderConfig")
public class ScimServiceProviderConfigResource {

    private static final Logger log = LoggerFactory.getLogger(ScimServiceProviderConfigResource.class);

    private final ScimService scimService;

    public ScimServiceProviderConfigResource(ScimService scimService) {
        this.scimService = scimService;
    }

    @GET
    @Consumes({"application/scim+json", "application/json;charset=UTF-8"})
    @Produces({"application/scim+json", "application/json;charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response getServiceProviderConfig() {
        log.info("Received request for SCIM ServiceProviderConfig");
        // The model is fetched on every call and is not cached here. It is serialized by the
        // JAX-RS message body writer.
        ScimServiceProviderConfigModel config = scimService.getServiceProviderConfig();
        log.info("Successfully retrieved SCIM ServiceProviderConfig");
        return Response.ok(config).build();
    }

}
