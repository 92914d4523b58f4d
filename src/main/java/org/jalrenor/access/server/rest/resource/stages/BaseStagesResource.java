/*
 * Serves the shared stage endpoints, sending environment writes either to the V2 service alone or,
 * during migration, first to the V1 service and then to the V2 service. Each dual write passes the
 * same input to V1 and then to V2, and then hands both results to the comparator. Responses are
 * built from the V2 result. The isV2Only flag is read again on every call, so routing follows its
 * current value. Subclasses do the project-level authorization and pass in the functions that turn
 * results into response models.
 */
package org.jalrenor.access.server.rest.resource.stages;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.rest.resource.environments.EnvironmentModel;
import org.jalrenor.access.server.rest.resource.environments.RenameEnvironmentModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.security.util.ULID;

@Slf4j
public abstract class BaseStagesResource {
    protected final EnvironmentsService serviceV1;
    protected final EnvironmentServiceV2 serviceV2;
    protected final AuthorizationService authorizationService;
    protected final ProjectAdminAuthenticator projectAdminAuthenticator;
    protected final EnvironmentsMigrationComparator comparator;
    protected final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;

    protected BaseStagesResource(EnvironmentsService serviceV1,
                                 EnvironmentServiceV2 serviceV2,
                                 AuthorizationService authorizationService,
                                 ProjectAdminAuthenticator projectAdminAuthenticator,
                                 EnvironmentsMigrationComparator comparator,
                                 ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.authorizationService = authorizationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.comparator = comparator;
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    /**
     * Only calls the supplier and wraps its list in a 200 response. Any authorization or parsing
     * the caller puts inside the supplier runs here, and its exceptions escape before a response
     * is built.
     */
    public Response getStages(Supplier<List<? extends EnvironmentModel>> responseModelSupplier) {
        return Response.ok(responseModelSupplier.get()).build();
    }

    /**
     * The entity is passed unchanged to both services, so V1 and V2 receive the same id and name.
     * The 201 body comes from applying the mapping function to the V2 result only.
     */
    public Response createStages(EnvironmentEntity environmentEntity, Function<EnvironmentEntity, ? extends EnvironmentModel> responseEntitySupplier) {
        String projectKey = environmentEntity.getProjectKey();
        EnvironmentEntity environmentV2;
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            environmentV2 = serviceV2.createEnvironment(projectKey, environmentEntity);
        } else {
            // During migration: write to v1 first, then mirror to v2, and compare.
            EnvironmentEntity environmentV1 = serviceV1.createEnvironment(projectKey, environmentEntity);

            environmentV2 = serviceV2.createEnvironment(projectKey, environmentEntity);
            // The comparison runs only after both writes have returned. If the V2 create throws,
            // the V1 record has already been written by then.
            comparator.compareEnvironments(environmentV1, environmentV2);
        }
        return Response.status(Response.Status.CREATED).entity(responseEntitySupplier.apply(environmentV2)).build();
    }

    public Response deleteStage(String projectKey, String stageName) {
        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            try {
                serviceV1.deleteEnvironment(projectKey, EnvironmentEntity.builder().name(stageName).build());
            } catch (NotFoundException e) {
                // Only NotFoundException is caught, so a stage that exists only in V2 can still be
                // deleted. Any other exception from V1 escapes and skips the V2 delete.
                log.debug("V1 environment '{}' not found during delete. Continuing with V2 delete.", stageName);
            }
        }
        // During migration: delete v2 always.
        serviceV2.deleteEnvironment(projectKey, EnvironmentEntity.builder().name(stageName).build());
        return Response.noContent().build();
    }

    /**
     * Subclasses inherit this as a resource method, for example POST
     * /v2/stages/{stageName}/rename. It checks for a global admin rather than a project admin, and
     * passes no project key to either service.
     */
    @POST
    @Path("/{stageName}/rename")
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response renameStage(@PathParam("stageName") String stageName, RenameEnvironmentModel renameEnvironmentModel) {
        authorizationService.assertAdmin();
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            serviceV2.renameEnvironment(stageName, renameEnvironmentModel.getNewName());
        } else {
            // During migration: write to v1 first, then mirror to v2, and compare.
            EnvironmentEntity environmentEntityV1 = serviceV1.renameEnvironment(stageName, renameEnvironmentModel.getNewName());
            EnvironmentEntity environmentEntityV2 = serviceV2.renameEnvironment(stageName, renameEnvironmentModel.getNewName());
            comparator.compareEnvironments(environmentEntityV1, environmentEntityV2);
        }
        // The body is built from the requested new name, not from either service's returned
        // entity.
        return Response.ok().entity(EnvironmentModel.builder().name(renameEnvironmentModel.getNewName()).build()).build();
    }

    /**
     * Ids take the form "jaenvg-" followed by a lowercased random ULID. StagesResource assigns the
     * id before the dual write, so V1 and V2 share it.
     */
    protected String generateEnvironmentId() {
        return String.format("%s-%s", "jaenvg", ULID.random().toLowerCase());
    }

    /**
     * Picks the service by whether the "default" project key is V2-enabled, whatever project a
     * request concerns. EnvironmentServiceV2 is returned through the EnvironmentsService type.
     */
    protected EnvironmentsService getEnabledService() {
        if (serviceV2.isEntityV2Enabled("default")) {
            return serviceV2;
        }
        return serviceV1;
    }
}
