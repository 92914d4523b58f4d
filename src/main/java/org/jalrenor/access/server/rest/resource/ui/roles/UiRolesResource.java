/*
 * Serves role management for the UI under /ui/roles as JSON. Each handler checks the caller's
 * rights first, then maps between RoleModel or UpdateRoleRequest and RoleEntity through
 * UiRolesMapper, using environment maps for the default project key. Reads go to one of two role
 * services chosen per call. Writes go either to the second service alone or to both, and in the
 * latter case the two results are compared. Failures surface as exceptions, such as
 * IllegalArgumentException for a blank name or RoleNotFoundException for an unknown role.
 */
package org.jalrenor.access.server.rest.resource.ui.roles;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsMigrationComparator;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.access.server.service.projects.RolesService;
import org.jalrenor.access.server.service.projects.RolesServiceV2Impl;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/ui/roles")
public class UiRolesResource {
    private final AuthorizationService authorizationService;
    private final RolesService serviceV1;
    private final RolesServiceV2Impl serviceV2;
    private final UiRolesMapper uiRolesMapper;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final EnvironmentMapping environmentMapping;
    private final ProjectsMigrationComparator comparator;
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;

    public UiRolesResource(AuthorizationService authorizationService, RolesService serviceV1,
                           RolesServiceV2Impl serviceV2, UiRolesMapper uiRolesMapper,
                           ProjectAdminAuthenticator projectAdminAuthenticator, ProjectsMigrationComparator comparator,
                           EnvironmentMapping environmentMapping, ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        this.authorizationService = authorizationService;
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.uiRolesMapper = uiRolesMapper;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.environmentMapping = environmentMapping;
        this.comparator = comparator;
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    /**
     * Reads use V2 when its entity flag is on for the default key and V1 otherwise; this flag is
     * separate from the isV2Only check that steers writes.
     */
    private RolesService getEnabledService() {
        return serviceV2.isEntityV2Enabled("default") ? serviceV2 : serviceV1;
    }

    @GET
    @Path("{role}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getRole(@PathParam("role") String role, @QueryParam("isEnriched") boolean isEnriched) {
        // The admin assertion comes before validation, so the rights check applies even to a blank
        // name.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        if (StringUtils.isBlank(role)) {
            throw new IllegalArgumentException("Role name must not be empty");
        }
        log.debug("getRole by name - {}", role);
        // isEnriched is passed straight to the service; an empty result becomes
        // RoleNotFoundException instead of an empty body.
        Optional<RoleEntity> roleByName = getEnabledService().getRoleAnonymous(role, isEnriched);
        if (roleByName.isEmpty()) {
            throw new RoleNotFoundException("Role " + role + " not found");
        }
        // The id map turns stored environment ids back into names for the response.
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap("default");
        return Response.ok(uiRolesMapper.toRoleModel(roleByName.get(), envIdMap), MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getAllRoles() {
        // Listing requires admin rights on some project, a different check from the one the other
        // endpoints use.
        projectAdminAuthenticator.assertAnyProjectAdmin();
        log.debug("getAllRoles");
        RolesEntity roles = getEnabledService().getRoles();
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap("default");
        GetRolesResponse response = GetRolesResponse.builder()
                .roles(roles.getRoles()
                        .stream()
                        .map(role -> uiRolesMapper.toRoleModel(role, envIdMap))
                        .collect(Collectors.toList())
                )
                .build();

        return Response.ok(response, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response createRole(RoleModel createRoleRequest) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        log.debug("createRole request with role name - {}", createRoleRequest.getName());
        // Name-to-id map for the requested environment names; a name absent from it is stored as
        // given.
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys("default");
        RoleEntity roleEntity = uiRolesMapper.toRoleEntity(createRoleRequest, envNameMap);
        // Outside V2-only mode the same entity is written to V1 and then to V2, and the comparator
        // receives both returned entities. In V2-only mode the returned entity is not used. Either
        // way the response is 201 with the requested name.
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
             serviceV2.createRole(roleEntity);
        } else {
            RoleEntity createdV1 = serviceV1.createRole(roleEntity);
            RoleEntity createdV2 = serviceV2.createRole(roleEntity);
            comparator.compareRoles(createdV1, createdV2);
        }
        return Response.status(Response.Status.CREATED).
                entity(
                        MessageModel.builder().
                                message("Successfully created role: '" + createRoleRequest.getName() + "'")
                                .code("OK")
                                .build()
                )
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    @PUT
    @Path("{role}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response updateRole(@PathParam("role") String role, UpdateRoleRequest updateRoleRequest) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        log.debug("updateRole request with role {}", role);
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys("default");
        // The role name comes from the path segment, not from the body.
        RoleEntity roleEntity = uiRolesMapper.toRoleEntity(updateRoleRequest, role, envNameMap);
        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            serviceV2.editRole(roleEntity);
        } else {
            RoleEntity updatedV1 = serviceV1.editRole(roleEntity);
            RoleEntity updatedV2 = serviceV2.editRole(roleEntity);
            comparator.compareRoles(updatedV1, updatedV2);
        }
        return Response.ok(
                MessageModel.builder()
                        .message("Successfully updated role: '" + role + "'")
                        .code("OK")
                        .build()
        ).build();
    }

    @DELETE
    @Path("{role}")
    public Response deleteRoles(@PathParam("role") String role) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        log.debug("deleteRoles request with role: {}", role);
        // Outside V2-only mode V1 is deleted first. A NotFoundException there is only logged, so a
        // role missing from V1 is still removed from V2.
        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            try {
                serviceV1.deleteRole(role);
            } catch (NotFoundException e) {
                log.debug("Failed to delete role '{}' from V1: {}", role, e.getMessage());
            }
        }
        // Reached whether the V1 delete succeeded or missed; an error here is not caught, so no
        // 204 is sent.
        serviceV2.deleteRole(role);
        return Response.noContent().build();
    }
}
