/*
 * Serves the plural ServiceProviderConfigs path, which is marked for removal. It makes the same
 * ScimService call and returns the same response shape as the singular ServiceProviderConfig
 * resource, so both paths give identical bodies. Each call is logged at debug with a pointer to
 * the singular path.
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

/**
 * @deprecated Use {@link ScimServiceProviderConfigResource} instead.
 */
@Deprecated(since = "7.x", forRemoval = true)
@Component
@Path("/v1/scim/v2/ServiceProviderConfigs")
public class ScimServiceProviderConfigsResource {

    private static final Logger log = LoggerFactory.getLogger(ScimServiceProviderConfigsResource.class);

    private final ScimService scimService;

    public ScimServiceProviderConfigsResource(ScimService scimService) {
        this.scimService = scimService;
    }

    /**
     * @deprecated Use {@link ScimServiceProviderConfigResource#getServiceProviderConfig()} instead.
     */
    @Deprecated(since = "7.x", forRemoval = true)
    @GET
    @Consumes({"application/scim+json", "application/json;charset=UTF-8"})
    @Produces({"application/scim+json", "application/json;charset=UTF-8"})
    @AllowedPermissionScope(value = "system:identities:r", elevate = true)
    public Response getServiceProviderConfig() {
        // Logged at debug level, while the singular endpoint logs its requests at info.
        log.debug("[deprecated] Received request for SCIM ServiceProviderConfigs (plural), "
            + "use /v1/scim/v2/ServiceProviderConfig instead");
        // Identical to the singular endpoint's call, so any change in the service config shows on
        // both paths.
        ScimServiceProviderConfigModel config = scimService.getServiceProviderConfig();
        return Response.ok(config).build();
    }

}
