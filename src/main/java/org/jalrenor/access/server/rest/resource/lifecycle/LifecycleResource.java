/*
 * Serves GET and PATCH on /v2/lifecycle for the project named by the project_key query parameter.
 * Each call resolves the key, runs the project-admin check for it, then calls LifecycleService and
 * turns the returned entity into a LifecycleModel through LifecycleRestMapper. PATCH first turns
 * the request's promote stage names into a PROMOTE category entity before passing the categories
 * to the service.
 */
package org.jalrenor.access.server.rest.resource.lifecycle;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.rest.filter.LifecyclesDisabledMiddleware;
import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.stereotype.Component;

@Component
@Path("/v2/lifecycle")
@LifecyclesDisabledMiddleware
@Slf4j
public class LifecycleResource {

    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final LifecycleService lifecycleService;
    private final LifecycleRestMapper mapper;

    public LifecycleResource(ProjectAdminAuthenticator projectAdminAuthenticator,
            LifecycleService lifecycleService,
            LifecycleRestMapper lifecycleRestMapper) {
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.lifecycleService = lifecycleService;
        this.mapper = lifecycleRestMapper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getLifecycle(@QueryParam("project_key") String projectKeyQuery) {
        // A missing or empty project_key falls back to "default"; a whitespace-only value is not
        // empty and is passed on unchanged.
        String projectKey = (projectKeyQuery != null && !projectKeyQuery.isEmpty()) ? projectKeyQuery
                : "default";

        // The admin check runs on the resolved key, e.g. "default" when no parameter was sent, and
        // before the lifecycle is read.
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        LifecycleEntity lifecycleEntity = lifecycleService.getLifecycle(projectKey);
        return Response.ok(mapper.toModel(lifecycleEntity)).build();
    }

    @PATCH
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response updateLifecycle(@QueryParam("project_key") String projectKeyQuery, UpdateLifecycleRequest updateLifecycleRequest) {
        String projectKey = (projectKeyQuery != null && !projectKeyQuery.isEmpty()) ? projectKeyQuery
                : "default";

        // Authorization comes before body validation, so the admin check also runs for requests
        // that then get 400.
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        if (updateLifecycleRequest == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // Only categories present in the request are sent, so an absent promote_stages leaves this
        // list empty. Example: {"promote_stages":["qa","prod"]} yields one PROMOTE category
        // holding two stage entities, qa then prod, with no project key set.
        List<LifecycleCategoryEntity> updatedCategories = new ArrayList<>();
        if (updateLifecycleRequest.getPromoteStages() != null) {
            updatedCategories.add(
                    LifecycleCategoryEntity.builder()
                            .category(StageCategory.PROMOTE)
                            .stages(mapper.toStageEntities(updateLifecycleRequest.getPromoteStages()))
                            .build()
            );
        }

        LifecycleEntity lifecycleEntity = lifecycleService.updateLifecycle(
                projectKey,
                updatedCategories);

        return Response.ok(mapper.toModel(lifecycleEntity)).build();
    }

}
