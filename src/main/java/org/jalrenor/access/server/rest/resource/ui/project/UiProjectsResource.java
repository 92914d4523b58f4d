/*
 * Serves the UI's REST endpoints under /ui/projects for project details, the project list, and a
 * project's environments, roles and resources. Reads go to the V1 or V2 project or environment
 * service, chosen by global or per-project flags from ProjectV2EnabledEntitiesUtils. Environment
 * and role writes always reach V2, and also reach V1 first unless the V2-only flag is set; for
 * create, rename and update, the two results then go to a migration comparator. Access is checked
 * before any service call, either by the @Authorized filter annotation or by an explicit assert at
 * the top of the handler.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.google.common.base.Strings;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.resource.ui.environment.EnvironmentDetailsModel;
import org.jalrenor.access.server.rest.resource.ui.environment.EnvironmentModel;
import org.jalrenor.access.server.rest.resource.ui.environment.GetEnvironmentDetailsResponse;
import org.jalrenor.access.server.rest.resource.ui.environment.UiEnvironmentResourceMapper;
import org.jalrenor.access.server.rest.resource.ui.roles.RoleModel;
import org.jalrenor.access.server.rest.resource.ui.roles.UiRolesMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectUserContext;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsMigrationComparator;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/ui/projects")
public class UiProjectsResource {

    private static final String APPLICATION_JSON_UTF_8 = "application/json; charset=UTF-8";

    private final AuthorizationService authorizationService;
    /**
     * Default ProjectService bean; it is the V1 side of each dual write and the fallback when a V2
     * flag is off.
     */
    private final ProjectService serviceV1;
    /**
     * Same interface as serviceV1, told apart only by the qualifier on the constructor parameter.
     */
    private final ProjectService serviceV2;
    private final EnvironmentsService environmentServiceV1;
    private final EnvironmentServiceV2 environmentServiceV2;
    private final EnvironmentMapping environmentMapping;
    private final UiProjectResourceMapper uiProjectResourceMapper;
    private final UiEnvironmentResourceMapper uiEnvironmentResourceMapper;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    private final UiRolesMapper uiRolesMapper;
    private final EnvironmentsMigrationComparator environmentsMigrationComparator;
    private final ProjectsMigrationComparator projectsMigrationComparator;
    /**
     * Supplies the feature flags that every handler reads on each request to pick V1 or V2 or to
     * skip the V1 write.
     */
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public UiProjectsResource(
        AuthorizationService authorizationService,
        ProjectService serviceV1,
        @Qualifier("projectServiceV2Impl") ProjectService serviceV2,
        EnvironmentsService environmentServiceV1,
        EnvironmentServiceV2 environmentServiceV2,
        EnvironmentMapping environmentMapping,
        UiProjectResourceMapper uiProjectResourceMapper,
        UiEnvironmentResourceMapper uiEnvironmentResourceMapper,
        ProjectAdminAuthenticator projectAdminAuthenticator,
        UiRolesMapper uiRolesMapper,
        EnvironmentsMigrationComparator environmentsMigrationComparator,
        ProjectsMigrationComparator projectsMigrationComparator,
        ProjectV2EnabledEntitiesUtils enabledEntities
    ) {
        this.authorizationService = authorizationService;
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.environmentServiceV1 = environmentServiceV1;
        this.environmentServiceV2 = environmentServiceV2;
        this.environmentMapping = environmentMapping;
        this.uiProjectResourceMapper = uiProjectResourceMapper;
        this.uiEnvironmentResourceMapper = uiEnvironmentResourceMapper;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.uiRolesMapper = uiRolesMapper;
        this.environmentsMigrationComparator = environmentsMigrationComparator;
        this.projectsMigrationComparator = projectsMigrationComparator;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Roles are switched per project: a project with the roles-V2 flag on reads roles from
     * serviceV2, any other project from serviceV1.
     */
    private ProjectService getEnabledServiceForRoles(String projectKey) {
        return enabledEntities.isRolesV2Enabled(projectKey) ? serviceV2 : serviceV1;
    }

    /**
     * Project reads use one global flag, unlike roles, so every project switches together.
     */
    private ProjectService getEnabledService() {
        return enabledEntities.isProjectV2Enabled() ? serviceV2 : serviceV1;
    }

    @GET
    @Path("{projectKey}")
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectDetails(@PathParam("projectKey") String projectKey) {
        // The @Authorized filter has already checked the caller against this path's projectKey
        // before this line runs.
        log.debug("getProjectDetails request with projectKey {}", projectKey);
        Optional<ProjectEntity> project = getEnabledService().getProject(projectKey, true);
        // An unknown key becomes a ProjectNotFoundException rather than an empty body; how it maps
        // to a status is left to the exception handling.
        if (project.isEmpty()) {
            throw new ProjectNotFoundException(String.format("Could not find project `%s`", projectKey));
        }
        GetProjectDetailsResponse response = uiProjectResourceMapper.toGetProjectDetailsResponse(project.get());
        // Cache headers come from RestUtils, the same as the project list and resources endpoints.
        return Response.ok(response).cacheControl(RestUtils.getCacheControl()).build();
    }

    @GET
    @Produces(APPLICATION_JSON_UTF_8)
    public Response getProjects() {
        // This endpoint has no @Authorized annotation, so the assert on the next line is its only
        // access check and must stay before the fetch.
        log.debug("getProjects request");
        authorizationService.assertServiceAdminOrImpersonationToken();
        // Each ProjectUserContext is mapped to one record in the response, keeping the service's
        // order.
        List<ProjectUserContext> projects = getEnabledService().getUserProjectContext();
        GetProjectsResponse response = GetProjectsResponse.builder()
            .projects(projects.stream().map(uiProjectResourceMapper::toGetProjectsRecordResponse).toList())
            .build();
        return Response.ok(response).cacheControl(RestUtils.getCacheControl()).build();
    }

    @GET
    @Path("{projectKey}/environments")
    @Produces(APPLICATION_JSON_UTF_8)
    public Response getEnvironmentUsageDetails(@PathParam("projectKey") String projectKey,
                                               @QueryParam("isProjectEnv") boolean isProjectEnv,
                                               @QueryParam("isEnriched") boolean isEnriched) {
        // Environment endpoints check project-admin access in code rather than through
        // @Authorized.
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        EnvironmentsService enabledEnvironmentService = getEnabledEnvironmentService(projectKey);
        // Both query flags are primitives, so a missing parameter reads as false and the default
        // is the plain global environment list.
        if (isEnriched) {
            // isProjectEnv picks project-scoped over global environments; the enriched variants
            // return details entities carrying usage.
            List<EnvironmentDetailsEntity> envs = isProjectEnv ? enabledEnvironmentService.getProjectEnvsWithUsageForProject(projectKey) : enabledEnvironmentService.getGlobalEnvsWithUsageForProject(projectKey);
            GetEnvironmentDetailsResponse response = GetEnvironmentDetailsResponse.builder()
                    .environments(envs.stream().map(uiEnvironmentResourceMapper::toModel).toList())
                    .build();
            // Unlike the other GET handlers, neither branch sets cache control.
            return Response.ok(response).build();
        } else {
            // Without isProjectEnv the no-argument call is used, so the projectKey only affects
            // the authorization and service choice.
            List<EnvironmentEntity> envs = isProjectEnv ? enabledEnvironmentService.getEnvironments(projectKey) : enabledEnvironmentService.getEnvironments();
            GetEnvironmentDetailsResponse response = GetEnvironmentDetailsResponse.builder()
                    .environments(envs.stream().map(env -> EnvironmentDetailsModel.builder().environment(uiEnvironmentResourceMapper.toModel(env)).build()).toList())
                    .build();
                return Response.ok(response).build();
        }
    }

    private EnvironmentsService getEnabledEnvironmentService(String projectKey) {
        // V2 is chosen only when all three flags hold. For example, environments-V2 on but
        // roles-V2 off for the project gives environmentServiceV1, even with resources-V2 on.
        return enabledEntities.isEnvironmentsV2Enabled(projectKey) && enabledEntities.isRolesV2Enabled(projectKey) && enabledEntities.isResourceV2Enabled() ? environmentServiceV2 : environmentServiceV1;
    }

    @POST
    @Path("/{projectKey}/environments")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    public Response createProjectEnvironment(@PathParam("projectKey") String projectKey, EnvironmentModel environmentModel) {
        log.trace("Create Environment for project key `{}`", projectKey);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        // Only the name is copied from the request; any id in the body is not passed to either
        // service.
        EnvironmentEntity environmentEntity = EnvironmentEntity.builder().name(environmentModel.getName()).build();
        if (enabledEntities.isV2Only()) {
            // In V2-only mode the created entity is discarded and nothing is compared.
            environmentServiceV2.createEnvironment(projectKey, environmentEntity);
        } else {
            // V1 runs first, so a V1 failure stops the call before anything is written to V2.
            EnvironmentEntity environmentV1 = environmentServiceV1.createEnvironment(projectKey, environmentEntity);
            EnvironmentEntity environmentV2 = environmentServiceV2.createEnvironment(projectKey, environmentEntity);
            environmentsMigrationComparator.compareEnvironments(environmentV1, environmentV2);
        }
        // The response echoes the requested name rather than either created entity, so it carries
        // no server-assigned id.
        return Response.status(Response.Status.CREATED).entity(EnvironmentModel.builder().name(environmentModel.getName()).build()).build();
    }

    @DELETE
    @Path("/{projectKey}/environments/{environmentName}")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    public Response deleteProjectEnvironment(@PathParam("projectKey") String projectKey, @PathParam("environmentName") String environmentName) {
        log.trace("Delete Environment for project key `{}`", projectKey);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        EnvironmentEntity environmentEntity = EnvironmentEntity.builder().name(environmentName).build();
        if (!enabledEntities.isV2Only()) {
            // A V1 NotFoundException is only logged, so an environment that exists only in V2 can
            // still be deleted. Other V1 errors propagate and skip the V2 delete.
            try {
                environmentServiceV1.deleteEnvironment(projectKey, environmentEntity);
            } catch (NotFoundException e) {
                log.debug("Failed to delete environment '{}' from V1: {}", environmentName, e.getMessage());
            }
        }
        // V2 errors are not caught here and reach the caller.
        environmentServiceV2.deleteEnvironment(projectKey, environmentEntity);
        return Response.status(Response.Status.OK).build();
    }

    @POST
    @Path("/{projectKey}/environments/reorder")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    public Response reOrderProjectEnvironment(@PathParam("projectKey") String projectKey, List<EnvironmentModel> environmentModels) {
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        if (!enabledEntities.isV2Only()) {
            // The model list is mapped separately for each service, so each receives its own list;
            // no comparison follows a reorder.
            environmentServiceV1.reOrderEnvironments(projectKey, environmentModels.stream().map(uiEnvironmentResourceMapper::toEntity).toList());
        }
        environmentServiceV2.reOrderEnvironments(projectKey, environmentModels.stream().map(uiEnvironmentResourceMapper::toEntity).toList());
        return Response.ok().build();
    }

    @POST
    @Path("/{projectKey}/environments/{environmentName}/rename")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    public Response renameProjectEnvironment(@PathParam("projectKey") String projectKey, @PathParam("environmentName") String environmentName, EnvironmentModel environmentModel) {
        log.trace("Update Environment name current:{} to {} for project key `{}`", environmentName, environmentModel.getName(), projectKey);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        if (enabledEntities.isV2Only()) {
            environmentServiceV2.renameEnvironment(projectKey, environmentName, environmentModel.getName());
        } else {
            // Both services rename by the current name from the path, with V1 first; the
            // comparator then checks the two results.
            EnvironmentEntity environmentV1 = environmentServiceV1.renameEnvironment(projectKey, environmentName, environmentModel.getName());
            EnvironmentEntity environmentV2 = environmentServiceV2.renameEnvironment(projectKey, environmentName, environmentModel.getName());
            environmentsMigrationComparator.compareEnvironments(environmentV1, environmentV2);
        }
        // The id in the response comes from the request body, not from either renamed entity.
        return Response.ok().entity(EnvironmentModel.builder().name(environmentModel.getName()).id(environmentModel.getId()).build()).build();
    }

    @POST
    @Path("{projectKey}/roles")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey",
            manageProjectMembers = true)
    public Response createProjectRole(@PathParam("projectKey") String projectKey, RoleModel projectRole) {
        log.trace("Create project role: project key `{}`; role `{}`", projectKey, projectRole);
        // Both maps are fetched before the insert; the name map converts the incoming model to an
        // entity, and the id map converts the result back.
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);
        
        RoleEntity roleEntity = uiRolesMapper.toRoleEntity(projectRole, envNameMap);
        RoleEntity created;
        if (enabledEntities.isV2Only()) {
            created = serviceV2.insertProjectRole(projectKey, roleEntity);
        } else {
            // In dual-write mode the V1 result is the one returned to the caller; the V2 result is
            // used only for comparison.
            created = serviceV1.insertProjectRole(projectKey, roleEntity);
            RoleEntity createdV2 = serviceV2.insertProjectRole(projectKey, roleEntity);
            projectsMigrationComparator.compareRoles(created, createdV2);
        }

        return Response.status(Response.Status.CREATED).entity(uiRolesMapper.toRoleModel(created, envIdMap)).build();
    }

    @GET
    @Path("{projectKey}/roles")
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectRoles(@PathParam("projectKey") String projectKey) {
        log.trace("Get list of roles for project key `{}`", projectKey);
        // Reads follow the per-project roles flag, while writes ignore it and use the global
        // V2-only flag.
        RolesEntity projectRoles = getEnabledServiceForRoles(projectKey).getProjectRoles(projectKey);

        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
        // The roles are returned as a bare JSON array, not wrapped in a response object.
        return Response.ok(projectRoles.getRoles().stream()
                .map(entity -> uiRolesMapper.toRoleModel(entity, envIdMap)).toArray())
                .build();
    }

    @GET
    @Path("{projectKey}/roles/{role}")
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectRole(@PathParam("projectKey") String projectKey, @PathParam("role") String role) {
        log.trace("Get role: project key `{}`; role `{}`", projectKey, role);
        // Converts the fetched role with the allowed environment id map, the same conversion as
        // the list endpoint.
        RoleEntity projectRole = getEnabledServiceForRoles(projectKey).getProjectRole(projectKey, role);
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
        return Response.ok(uiRolesMapper.toRoleModel(projectRole, envIdMap)).build();
    }

    @PUT
    @Path("{projectKey}/roles/{role}")
    @Consumes(APPLICATION_JSON_UTF_8)
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey",
            manageProjectMembers = true)
    public Response updateProjectRole(@PathParam("projectKey") String projectKey, @PathParam("role") String role,
                                      RoleModel projectRole) {
        log.trace("Updating role: `{}` with project key `{}`", projectRole, projectKey);

        // A blank body name, or one equal to the path name ignoring case, is accepted. For
        // example, path "Dev" with body "dev" passes, while body "Prod" throws.
        if (StringUtils.isNotBlank(projectRole.getName()) && !role.equalsIgnoreCase(projectRole.getName())) {
            throw new IllegalArgumentException("Role name mismatch; requested path role name doesn't match the request body role name");
        }

        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);
        // The name is overwritten with the path value, so with path "Dev" and body "dev" the
        // update uses "Dev".
        RoleEntity roleEntity = uiRolesMapper.toRoleEntity(projectRole.toBuilder().name(role).build(), envNameMap);

        RoleEntity updated;
        if (enabledEntities.isV2Only()) {
            updated = serviceV2.updateProjectRole(projectKey, roleEntity);
        } else {
            // V1 runs first and its result is returned, as in createProjectRole; the V2 result
            // only feeds the comparator.
            updated = serviceV1.updateProjectRole(projectKey, roleEntity);
            RoleEntity updatedV2 = serviceV2.updateProjectRole(projectKey, roleEntity);
            projectsMigrationComparator.compareRoles(updated, updatedV2);
        }
        // The id map is fetched after the update rather than before it, as createProjectRole does.
        return Response.ok(uiRolesMapper.toRoleModel(updated, environmentMapping.getAllowedEnvIdMap(projectKey)))
                .build();
    }

    @DELETE
    @Path("{projectKey}/roles/{role}")
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey",
            manageProjectMembers = true)
    public Response deleteProjectRole(@PathParam("projectKey") String projectKey, @PathParam("role") String role) {
        log.trace("Deleting role: project key `{}`; role `{}`", projectKey, role);
        // A role missing from V1 is logged and ignored, as in environment deletion. V1 removes
        // through its project-scoped method and V2 through removeRole.
        if (!enabledEntities.isV2Only()) {
            try {
                serviceV1.removeProjectScopedRole(projectKey, role);
            } catch (NotFoundException e) {
                log.debug("Failed to delete project role '{}' from V1 for project '{}': {}", role, projectKey, e.getMessage());
            }
        }
        serviceV2.removeRole(projectKey, role);
        // Returns 204 with no body, unlike the environment delete, which returns 200.
        return Response.noContent().build();
    }

    @GET
    @Path("{projectKey}/resources")
    @Produces(APPLICATION_JSON_UTF_8)
    @Authorized(value = AuthorizationType.IMPERSONATION_PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectResources(
        @PathParam("projectKey") String projectKey,
        @QueryParam("resourceType") String resourceType
    ) {
        log.debug("getProjectResources request with projectKey {}, resourceType {}", projectKey, resourceType);
        // A null or empty resourceType means no filter and returns all resources. Otherwise the
        // key must be accepted by ResourceType.fromKey.
        if (!Strings.isNullOrEmpty(resourceType)) {
            try {
                ResourceType.fromKey(resourceType);
            } catch (IllegalArgumentException e) {
                // The enum's own IllegalArgumentException is replaced by one naming the bad input;
                // validation runs before the project lookup.
                throw new IllegalArgumentException(String.format("Invalid resource type `%s`", resourceType));
            }
        }

        Optional<ProjectEntity> project = getEnabledService().getProject(projectKey, true);
        if (project.isEmpty()) {
            throw new ProjectNotFoundException(String.format("Could not find project `%s`", projectKey));
        }

        Map<String, ProjectResourcesEntity> resources = project.get().getResources();
        // The filter matches the raw query string against the map keys. A type that fromKey
        // accepts but the project lacks yields an empty map, not an error.
        if (!Strings.isNullOrEmpty(resourceType)) {
            if (resources.containsKey(resourceType)) {
                // Map.of throws on null values, so this line depends on the stored entry for a
                // present key being non-null.
                resources = Map.of(resourceType, resources.get(resourceType));
            } else {
                resources = Map.of();
            }
        }

        GetProjectResourcesResponse response = GetProjectResourcesResponse.fromProjectResources(resources);
        return Response.ok(response).cacheControl(RestUtils.getCacheControl()).build();
    }

}
