/*
 * REST endpoints under /v1/environments list, create, delete and rename environments, keeping two
 * stores in step. Reads use only the V1 service. Every write goes to V1 first and then to V2.
 * Create and rename hand both results to the comparator, and the response is always built from the
 * V1 result. Listing needs the caller to be admin of some project, while every change needs global
 * admin, checked before either store is touched.
 */
package org.jalrenor.access.server.rest.resource.environments;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/environments")
public class EnvironmentsResource {
    /**
     * The V1 store, whose results are the ones returned to clients.
     */
    private final EnvironmentsService service;
    private final EnvironmentServiceV2 serviceV2;
    /**
     * Receives the V1 and V2 results of create and rename; deletions are never passed to it.
     */
    private final EnvironmentsMigrationComparator comparator;
    private final AuthorizationService authorizationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public EnvironmentsResource(EnvironmentsService service, AuthorizationService authorizationService,
                                ProjectAdminAuthenticator projectAdminAuthenticator, EnvironmentServiceV2 serviceV2,
                                EnvironmentsMigrationComparator comparator
    ) {
        this.service = service;
        this.serviceV2 = serviceV2;
        this.comparator = comparator;
        this.authorizationService = authorizationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public Response getEnvironments() {
        // The check runs before the query, so a rejected caller causes no store read.
        projectAdminAuthenticator.assertAnyProjectAdmin();
        // Each entity is reduced to its name, so only names appear in the JSON list.
        List<EnvironmentModel> envModels = service.getEnvironments()
                .stream()
                .map(env -> EnvironmentModel.builder().name(env.getName()).build())
                .collect(Collectors.toList());
        return Response.ok(envModels).build();
    }

    @POST
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response createEnvironment(EnvironmentModel environmentModel) {
        authorizationService.assertAdmin();
        EnvironmentEntity environment = EnvironmentEntity.builder()
                .name(environmentModel.getName())
                .build();
        // Written to the V1 store, then mirrored to V2 (which the stages read) and compared.
        EnvironmentEntity environmentEntity = service.createEnvironment(environment);
        // V2 is written only after V1 returns, so an exception from V1 leaves V2 untouched and
        // skips the comparison.
        comparator.compareEnvironments(environmentEntity, serviceV2.createEnvironment(environment));
        // Returns 201 with the name taken from the V1 result, not the V2 one.
        return Response.status(Response.Status.CREATED)
                .entity(EnvironmentModel.builder().name(environmentEntity.getName()).build()).build();
    }


    @DELETE
    @Path("/{environmentName}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response deleteEnvironment(@PathParam("environmentName") String environmentName) {
        authorizationService.assertAdmin();
        // Deletion needs only the name, so the entity is built from the path segment alone.
        EnvironmentEntity environment = EnvironmentEntity.builder()
                .name(environmentName)
                .build();
        // V1 runs first, so an exception here skips the V2 delete; nothing is compared afterward.
        service.deleteEnvironment(environment);
        serviceV2.deleteEnvironment(environment);
        // A successful delete answers 204 with no body.
        return Response.noContent().build();
    }

    @POST
    @Path("/{environmentName}/rename")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response renameEnvironment(@PathParam("environmentName") String environmentName,
                                      RenameEnvironmentModel renameEnvironmentModel) {
        authorizationService.assertAdmin();
        // For example, POST /v1/environments/staging/rename with {"new_name": "qa"} renames
        // staging to qa in V1, then in V2 with the same two names; only V1's entity is returned.
        EnvironmentEntity environmentEntity = service.renameEnvironment(environmentName, renameEnvironmentModel.getNewName());
        comparator.compareEnvironments(environmentEntity, serviceV2.renameEnvironment(environmentName, renameEnvironmentModel.getNewName()));
        return Response.ok().entity(EnvironmentModel.builder()
                        .name(environmentEntity.getName())
                        .build())
                .build();
    }
}
