package org.jalrenor.access.server.rest.resource.ui.stages;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.rest.resource.ui.environment.EnvironmentDetailsModel;
import org.jalrenor.access.server.rest.resource.ui.environment.EnvironmentModel;
import org.jalrenor.access.server.rest.resource.ui.environment.GetEnvironmentDetailsResponse;
import org.jalrenor.access.server.rest.resource.ui.environment.UiEnvironmentResourceMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;

/**
 * Shared REST handlers for stages. Subclasses supply only the path and filters. Every handler
 * asserts admin access before it reads or writes anything. Writes go to V2 only when V2-only mode
 * is on; otherwise they go to V1 first and then V2.
 */
@Slf4j
public abstract class BaseUiStagesResource {
    protected final AuthorizationService authorizationService;
    protected final EnvironmentsService serviceV1;
    protected final EnvironmentServiceV2 serviceV2;
    protected final UiEnvironmentResourceMapper mapper;
    protected final EnvironmentsMigrationComparator comparator;
    protected final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;

    protected BaseUiStagesResource(
            AuthorizationService authorizationService,
            EnvironmentsService serviceV1,
            EnvironmentServiceV2 serviceV2,
            UiEnvironmentResourceMapper mapper,
            EnvironmentsMigrationComparator comparator,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        this.authorizationService = authorizationService;
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.mapper = mapper;
        this.comparator = comparator;
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    /**
     * Used only by reads. Writes choose their targets through isV2Only instead. The
     * environments-v2 flag is checked for "default".
     */
    private EnvironmentsService getEnabledService(boolean isEnriched) {
        // V1 (serviceV1) is used in two cases:
        //  1. Both environments-v2 feature and project V2 are disabled
        //  2. environments-v2 feature is enabled; project V2 is disabled; and request wants enriched response
        if (!projectV2EnabledEntitiesUtils.isProjectV2Enabled()
                && (!projectV2EnabledEntitiesUtils.isEnvironmentsV2Enabled("default") || isEnriched)) {
            return serviceV1;
        }
        return serviceV2;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public Response getStages(@QueryParam("isEnriched") boolean isEnriched) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Both branches return GetEnvironmentDetailsResponse. The plain branch wraps each
        // environment in a details model with only the environment set.
        if (isEnriched) {
            List<EnvironmentDetailsEntity> envsEnriched = getEnabledService(true).getGlobalEnvsWithUsage();
            GetEnvironmentDetailsResponse response = GetEnvironmentDetailsResponse.builder()
                    .environments(envsEnriched.stream().map(mapper::toModel).toList())
                    .build();
            return Response.ok(response).build();
        }

        List<EnvironmentEntity> envs = getEnabledService(false).getEnvironments();
        GetEnvironmentDetailsResponse response = GetEnvironmentDetailsResponse.builder()
                .environments(
                        envs.stream()
                                .map(env -> EnvironmentDetailsModel.builder().environment(mapper.toModel(env)).build())
                                .toList())
                .build();
        return Response.ok(response).build();
    }

    @POST
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response createStage(EnvironmentModel stageModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        EnvironmentEntity environmentEntity = this.mapper.toEntity(stageModel);

        EnvironmentEntity result;
        // In dual mode the response is built from the V1 result. The V2 copy is compared against
        // it and is not returned.
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = serviceV2.createEnvironment(environmentEntity);
        } else {
            // V1 runs first, so a V1 failure stops the request before anything is written to V2.
            result = this.serviceV1.createEnvironment(environmentEntity);

            /**
             * Ideally, both this and the next statement should be executed in a single DB transaction.
             * This would ensure that either both are executed or none at all, preventing inconsistencies or data corruption.
             */
            EnvironmentEntity environmentV2 = this.serviceV2.createEnvironment(environmentEntity);
            comparator.compareEnvironments(result, environmentV2);
        }
        return Response.status(Response.Status.CREATED).entity(this.mapper.toModel(result)).build();
    }

    @DELETE
    @Path("/{stageName}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response deleteStage(@PathParam("stageName") String stageName) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        EnvironmentEntity environmentEntity = EnvironmentEntity.builder().name(stageName).build();

        // Only NotFoundException from V1 is swallowed. Any other V1 exception ends the request
        // before the V2 delete.
        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            try {
                this.serviceV1.deleteEnvironment(environmentEntity);
            } catch (NotFoundException e) {
                // It is possible that the environment being deleted exists in V2 but was never created in V1.
                // In that case, silently continue and proceed with the V2 delete.
                log.debug("V1 environment '{}' not found during delete. Continuing with V2 delete.", stageName);
            }
        }

        // This always runs, including when V1 had no such environment.
        this.serviceV2.deleteEnvironment(environmentEntity);
        return Response.noContent().build();
    }

    @POST
    @Path("/reorder")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response reOrderStages(List<EnvironmentModel> stageModels) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // Every model is mapped before any store is touched, so a mapping failure writes nothing.
        // The same list, empty or not, goes to both stores.
        List<EnvironmentEntity> environmentEntities =
                stageModels.stream().map(this.mapper::toEntity).toList();

        /**
         * Ideally, both this and the next statement should be executed in a single DB transaction.
         * This would ensure that either both are executed or none at all, preventing inconsistencies or data corruption.
         */
        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            this.serviceV1.reOrderEnvironments(environmentEntities);
        }
        this.serviceV2.reOrderEnvironments(environmentEntities);
        return Response.ok().build();
    }

    @POST
    @Path("/{stageName}/rename")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response renameStage(@PathParam("stageName") String stageName, EnvironmentModel stageModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        EnvironmentEntity result;

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = this.serviceV2.renameEnvironment(stageName, stageModel.getName());
        } else {
            // V1 renames first. A V1 failure leaves V2 unchanged.
            result = this.serviceV1.renameEnvironment(stageName, stageModel.getName());

            /**
             * Ideally, both this and the next statement should be executed in a single DB transaction.
             * This would ensure that either both are executed or none at all, preventing inconsistencies or data corruption.
             */
            EnvironmentEntity environmentEntityV2 = this.serviceV2.renameEnvironment(stageName, stageModel.getName());
            comparator.compareEnvironments(result, environmentEntityV2);
        }
        // The response carries only the name and id of the returned result, which is the V1 result
        // outside V2-only mode.
        return Response.ok()
                .entity(EnvironmentModel.builder()
                        .name(result.getName())
                        .id(result.getId())
                        .build())
                .build();
    }
}
