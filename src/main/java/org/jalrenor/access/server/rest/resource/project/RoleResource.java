/*
 * REST endpoints under /v1/roles list, read, create, edit and delete roles. Each handler first
 * checks the caller's authorization, then converts between the REST RoleModel and the stored
 * RoleEntity through RestRoleMapper, which is given an environment map for the "default" project
 * key. Reads pass the id-keyed map from getAllowedEnvIdMap, while writes pass the name-keyed map
 * from getAllowedEnvNameMapForProjectKeys. Every lookup and change goes through RolesService.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.exception.RoleNotFoundException;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.RolesService;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/roles")
public class RoleResource {

    final RolesService service;
    final RestRoleMapper roleMapper;
    private final AuthorizationService authorizationService;
    private final EnvironmentsService environmentsService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;

    public RoleResource(RolesService service,
                        RestRoleMapper roleMapper,
                        AuthorizationService authorizationService,
                        EnvironmentsService environmentsService,
                        ProjectAdminAuthenticator projectAdminAuthenticator
    ) {
        this.service = service;
        this.roleMapper = roleMapper;
        this.authorizationService = authorizationService;
        this.environmentsService = environmentsService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getRoles() {
        // Listing needs only project-admin rights for any project, whereas every other endpoint
        // here calls assertAdmin.
        projectAdminAuthenticator.assertAnyProjectAdmin();
        // The mapper uses this id-keyed map to turn each entity's environment references into the
        // form returned to clients.
        var envIdMap = environmentsService.getAllowedEnvIdMap("default");
        List<RoleModel> roleModels = service.getRoles().getRoles().stream()
                .map(entity -> roleMapper.fromEntity(entity, envIdMap)).toList();
        return Response.ok(roleModels).build();
    }

    @PUT
    @Path("{role}")
    public Response editRole(@PathParam("role") String role, RoleModel roleModel) {
        authorizationService.assertAdmin();
        // A body name that differs from the path name is accepted only when it is null or empty,
        // and the path name is then filled in. For example, PUT /v1/roles/ops with body name "" is
        // saved as "ops", while body name "dev" throws.
        if (!role.equals(roleModel.getName())) {
            if (StringUtils.isNotEmpty(roleModel.getName())) {
                throw new IllegalArgumentException("role name mismatch requested role name doesn't match the body role name");
            }
            roleModel = roleModel.toBuilder().name(role).build();
        }
        // Writes use the name-keyed map, the reverse of the id-keyed map used when reading, so the
        // mapper can resolve environment names in the request.
        Map<String, String> envNameMap = environmentsService.getAllowedEnvNameMapForProjectKeys(Set.of("default"));
        service.editRole(roleMapper.toEntity(roleModel, envNameMap));
        return Response.ok().build();
    }

    @POST
    public Response createRole(RoleModel createRoleRequest) {
        authorizationService.assertAdmin();
        log.debug("createRole request with role name - {}", createRoleRequest.getName());
        Map<String, String> envNameMap = environmentsService.getAllowedEnvNameMapForProjectKeys(Set.of("default"));
        service.createRole(roleMapper.toEntity(createRoleRequest, envNameMap));

        // Replies 201 Created with a JSON message that echoes the requested role name.
        return Response.status(Response.Status.CREATED)
                .entity(MessageModel.builder().message("Successfully created role: '" + createRoleRequest.getName() + "'")
                        .code("OK").build())
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @GET
    @Path("{role}")
    public Response getRole(@PathParam("role") String role) {
        authorizationService.assertAdmin();

        // Blank names are rejected before any lookup is made.
        if (StringUtils.isBlank(role)) {
            throw new IllegalArgumentException("Role name must not be empty");
        }

        log.debug("getRole by name - {}", role);
        Optional<RoleEntity> roleByName = service.getRoleAnonymous(role, false);
        // An absent role surfaces as RoleNotFoundException rather than an empty 200 reply.
        if (roleByName.isEmpty()) {
            throw new RoleNotFoundException("Role " + role + " not found");
        }

        var envIdMap = environmentsService.getAllowedEnvIdMap("default");

        return Response.ok(roleMapper.fromEntity(roleByName.get(), envIdMap), MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    @DELETE
    @Path("{role}")
    public Response deleteRole(@PathParam("role") String role) {
        authorizationService.assertAdmin();
        log.debug("deleteRole request with role: {}", role);
        // The reply is always 204 No Content once the service call returns without throwing.
        service.deleteRole(role);
        return Response.noContent().build();
    }

}
