/*
 * Serves the /v2/stages endpoints. Each handler turns an optional project_key into a key, falling
 * back to "default", checks that the caller is an admin of that project, and then delegates. Reads
 * go to the V2 service only, while create, update and delete follow the V1-then-V2 migration path
 * and compare the two results. StagesRestMapper turns service entities into StageModel responses,
 * and the inherited rename endpoint is served under this path as well.
 */
package org.jalrenor.access.server.rest.resource.stages;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.rest.filter.LifecyclesDisabledMiddleware;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentSearchFilters;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.stereotype.Component;

/**
 * V2 REST resource for environment stages.
 */
@Slf4j
@Component
@LifecyclesDisabledMiddleware
@Path("/v2/stages")
public class StagesResource extends BaseStagesResource {

    /**
     * MapStruct-generated bean that turns service entities into StageModel.
     */
    private final StagesRestMapper mapper;

    public StagesResource(EnvironmentsService serviceV1,
                          EnvironmentServiceV2 serviceV2,
                          AuthorizationService authorizationService,
                          ProjectAdminAuthenticator projectAdminAuthenticator,
                          EnvironmentsMigrationComparator comparator,
                          ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils,
                          StagesRestMapper mapper) {
        super(serviceV1, serviceV2, authorizationService, projectAdminAuthenticator, comparator, projectV2EnabledEntitiesUtils);
        this.mapper = mapper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getStages(@QueryParam("project_key") String projectKeyQuery,
                              @QueryParam("scope") String scopeQuery,
                              @QueryParam("category") String categoryQuery) {
        // Everything inside the lambda, including the admin check, runs only when the base method
        // calls the supplier.
        return super.getStages(() -> {
            String projectKey = getProjectKey(projectKeyQuery);
            projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
            // A missing scope or category query stays null, which leaves that filter unset in the
            // search. Present values are parsed by the enums' fromValue.
            ProjectScope scope = scopeQuery == null ? null : ProjectScope.fromValue(scopeQuery);
            StageCategory category = categoryQuery == null ? null : StageCategory.fromValue(categoryQuery);
            List<EnvironmentDetailsEntity> stageDetailsEntities = serviceV2.getFilteredEnvironmentsWithUsage(projectKey,
                    EnvironmentSearchFilters.builder()
                            .scope(scope)
                            .category(category)
                            .build());
            return mapper.toModels(stageDetailsEntities);
        });
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response createStages(CreateStageRequest createStageRequest) {
        // An absent or empty project key in the body becomes "default" before the admin check and
        // before it is stored on the entity.
        String projectKey = getProjectKey(createStageRequest.getProjectKey());
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        // The id is generated here, before the dual write, so both services store the same id.
        EnvironmentEntity environmentEntity = EnvironmentEntity.builder()
                .id(generateEnvironmentId())
                .projectKey(projectKey)
                .name(createStageRequest.getName())
                .category(createStageRequest.getCategory())
                .build();
        // mapper::toModel resolves to the EnvironmentEntity overload, so a created stage is
        // returned with empty repository and lifecycle lists and a repository count of 0.
        return super.createStages(environmentEntity, mapper::toModel);
    }

    @GET
    @Path("/{stageName}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getStage(@PathParam("stageName") String stageName, @QueryParam("project_key") String projectKeyQuery) {
        String projectKey = getProjectKey(projectKeyQuery);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        // Read from V2 only, even while writes still go to V1.
        EnvironmentDetailsEntity envDetails = serviceV2.getEnvironmentWithUsage(projectKey, stageName);
        return Response.ok(mapper.toModel(envDetails)).build();
    }

    @PATCH
    @Path("/{stageName}")
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response updateStage(@PathParam("stageName") String stageName, @QueryParam("project_key") String projectKeyQuery,
                                UpdateStageRequest updateStageRequest) {
        String projectKey = getProjectKey(projectKeyQuery);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        // Only name and category are carried, and the other fields stay null; the services decide
        // how null fields are treated.
        EnvironmentEntity updatedFields = EnvironmentEntity.builder()
                .name(updateStageRequest.getName())
                .category(updateStageRequest.getCategory())
                .build();
        EnvironmentEntity environmentV2;
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            environmentV2 = serviceV2.updateEnvironment(projectKey, stageName, updatedFields);
        } else {
            // During migration: write to v1 first, then mirror to v2, and compare.
            EnvironmentEntity environmentV1 = serviceV1.updateEnvironment(projectKey, stageName, updatedFields);
            environmentV2 = serviceV2.updateEnvironment(projectKey, stageName, updatedFields);
            comparator.compareEnvironments(environmentV1, environmentV2);
        }
        // Fetch the stage with usage data (repos, lifecycles) for the response.
        EnvironmentDetailsEntity envDetails = serviceV2.getEnvironmentWithUsage(projectKey, environmentV2.getName());
        StageModel stageModel = mapper.toModel(envDetails);
        return Response.ok(stageModel).build();
    }

    /**
     * Has the same (String, String) signature as the base deleteStage, so it overrides that
     * method. It reorders the arguments to project key, then stage name, when calling super.
     */
    @Override
    @DELETE
    @Path("/{stageName}")
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response deleteStage(@PathParam("stageName") String stageName, @QueryParam("project_key") String projectKeyQuery) {
        String projectKey = getProjectKey(projectKeyQuery);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        return super.deleteStage(projectKey, stageName);
    }

    private String getProjectKey(String projectKeyInput) {
        // Both null and "" give "default", while "proj1" stays "proj1". A whitespace-only value is
        // not empty, so it passes through unchanged.
        return (projectKeyInput != null && !projectKeyInput.isEmpty()) ? projectKeyInput : "default";
    }
}
