/*
 * REST endpoints under /v1/license that let an internal MC or service admin set the license's
 * maximum project count and read how many projects are in use. Each handler first runs the same
 * authorization assertion. The PUT handler then validates the body and passes the limit to
 * LegacyLicenseService. The GET handler wraps ProjectService's count in a JSON response.
 */
package org.jalrenor.access.server.rest.resource.license;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resource to manage the max total projects limit of the license and to report the number of projects used.
 */
@Slf4j
@Component
@Path("/v1/license")
public class LicenseResource {
    private final AuthorizationService authorizationService;
    private final ProjectService projectService;
    private final LegacyLicenseService licenseService;

    @Autowired
    public LicenseResource(LegacyLicenseService licenseService,
                           AuthorizationService authorizationService,
                           ProjectService projectService) {
        this.authorizationService = authorizationService;
        this.licenseService = licenseService;
        this.projectService = projectService;
    }

    @PUT
    @Path("projects/limit")
    @Consumes("application/json; charset=UTF-8")
    public Response setMaxTotalOfProjects(TotalProjectsRequest request) {
        // Authorization comes first, so a caller who lacks rights fails before the payload is
        // validated or stored.
        authorizationService.assertInternalMcOrServiceAdmin();
        validateTotalProjectsRequest(request);
        licenseService.setMaxTotalProject(request.getMaxTotalProjects());
        // The update succeeds with 204 and sends no body.
        return Response.noContent().build();
    }

    /**
     * Fails with IllegalArgumentException when the body is absent, the field is missing or null,
     * or the value is negative. For example, 0 is accepted and -1 is rejected.
     */
    private void validateTotalProjectsRequest(TotalProjectsRequest request) {
        if (request == null || request.getMaxTotalProjects() == null) {
            throw new IllegalArgumentException("Invalid payload, `max_total_projects` is empty.");
        }
        if (request.getMaxTotalProjects() < 0) {
            throw new IllegalArgumentException("Invalid payload, `max_total_projects` must be non-negative.");
        }
    }

    @GET
    @Path("projects/used")
    @Produces("application/json; charset=UTF-8")
    public Response getNumberOfProjectUsed() {
        authorizationService.assertInternalMcOrServiceAdmin();
        // The count is returned as {"projects_used": n}.
        return Response.ok(
                UsedProjectsResponse.builder().projectsUsed(projectService.getProjectUsed()).build()
        ).build();
    }
}
