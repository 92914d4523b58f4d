/*
 * Serves metrics as plain text through MetricsService in two forms: the root endpoint, marked as
 * outside any tenant context, and /application, for the current tenant. The endpoints differ in
 * the flag and tenant id they pass to getOpenMetrics and in the permission scope their annotations
 * name.
 */
package org.jalrenor.access.server.rest.resource.metrics;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.rest.filter.AllowServerAuthenticationBypass;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.filter.NonTenantContext;
import org.jalrenor.access.server.service.metrics.MetricsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/metrics")
public class MetricsResource {

    private final MetricsService metricsService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public MetricsResource(MetricsService metricsService, MultiTenantService multiTenantService) {
        this.metricsService = metricsService;
        this.multiTenantService = multiTenantService;
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @AllowServerAuthenticationBypass(allowedScope = "system:metrics:r")
    @NonTenantContext
    public Response getOpenMetrics() {
        // Passes false and a null tenant id, in line with this endpoint's marking as outside a
        // tenant context.
        String metrics = metricsService.getOpenMetrics(false, null);
        return Response.ok().entity(metrics).build();
    }

    @GET
    @Path("/application")
    @Produces(MediaType.TEXT_PLAIN)
    @AllowedPermissionScope("system:application-metrics:r")
    public Response getApplicationMetrics() {
        // Reads the tenant id from MultiTenantService and passes it with true, unlike the root
        // endpoint's false and null.
        String tenantId = multiTenantService.getTenantId();
        String metrics = metricsService.getOpenMetrics(true, tenantId);
        return Response.ok().entity(metrics).build();
    }
}
