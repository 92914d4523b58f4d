/*
 * Serves the project REST API under /v1/projects: projects, user and group members, roles,
 * repository assignment and sharing, and environments, all backed by two ProjectService
 * implementations, V1 and V2. Reads pick one implementation per entity type through flags in
 * ProjectV2EnabledEntitiesUtils. Writes either go to V2 alone when isV2Only is true, or run on V1
 * and then V2 with the same input; creates, edits and upserts then hand both results to a
 * migration comparator and return the V1 result. Access is checked before any store call, either
 * by an @Authorized annotation or by an explicit assert at the start of the method, and several
 * mutations first refuse non-default projects on edge nodes. Some writes also record success or
 * failure with FeatureAdoptionService and then rethrow the error.
 */
package org.jalrenor.access.server.rest.resource.project;

import com.google.common.collect.Iterables;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HttpMethod;
import jakarta.ws.rs.NotAllowedException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.exception.UserNotFoundException;
import org.jalrenor.access.server.filter.roles.RolesActionsFilter;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.resource.environments.EnvironmentModel;
import org.jalrenor.access.server.rest.resource.environments.RenameEnvironmentModel;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionConstant;
import org.jalrenor.access.server.service.metrics.FeatureAdoptionService;
import org.jalrenor.access.server.service.projects.EnvironmentMapping;
import org.jalrenor.access.server.service.projects.MembersMigrationComparator;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceImpl;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.projects.ProjectsMigrationComparator;
import org.jalrenor.access.server.service.projects.RolesEntity;
import org.jalrenor.common.StringList;
import org.jalrenor.security.util.ULID;
import org.springframework.stereotype.Component;

import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.jalrenor.access.common.ResourceType.REPO;

/**
 * Spring bean and JAX-RS root resource; every method path below is relative to /v1/projects. Under
 * JAX-RS matching, a template with more literal characters wins, so the paths that start with a
 * literal "_" segment beat the {projectKey} templates when both could match.
 */
@Slf4j
@Component
@Path("/v1/projects")
@SuppressWarnings("PMD.ExcessiveImports")
public class ProjectResource {
    /**
     * Legacy store; in dual mode it is always written first and supplies the value that is
     * returned.
     */
    private final ProjectService serviceV1;
    /**
     * Held as the concrete class and used for V2-only calls such as removeRole. The
     * getEnabledService* selectors also return it as a plain ProjectService.
     */
    private final ProjectServiceV2Impl serviceV2;
    /**
     * Checks V1 against V2 results for project creates and edits and for role inserts and updates.
     */
    private final ProjectsMigrationComparator projectsMigrationComparator;
    private final AuthorizationService authorizationService;
    private final RestProjectMapper mapper;
    private final RestRoleMapper roleMapper;
    private final FeatureAdoptionService featureAdoptionService;
    private final EnvironmentsService environmentsServiceV1;
    private final EnvironmentServiceV2 environmentsServiceV2;
    private final EnvironmentMapping environmentMapping;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    /**
     * Used only by createEnvironment and renameEnvironment to check the V1 environment against the
     * V2 one.
     */
    private final EnvironmentsMigrationComparator comparator;
    /**
     * Receives the full V1 and V2 member maps returned by the user and group upserts.
     */
    private final MembersMigrationComparator membersMigrationComparator;
    /**
     * Gives the per-entity read flags and, in the member and repository methods, the isV2Only
     * switch.
     */
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    /**
     * Queried only for isEdge inside assertNotCustomProjectOnEdgeNode.
     */
    private final LegacyLicenseService licenseService;
    /**
     * Shared with rolesActionsFilter and read again on each call to
     * assertAnonymousUserAllowedInProject, so changes to the anonymous setting take effect without
     * rebuilding this bean.
     */
    private final InternalConfigurationServicePool accessConfiguration;
    /**
     * Built in the constructor instead of being injected, so each instance of this resource has
     * its own filter.
     */
    private final RolesActionsFilter rolesActionsFilter;
    /**
     * Same type as enabledEntities. The project, role and environment write methods read isV2Only
     * from this field.
     */
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;

    /**
     * The clientVersionProvider argument is not stored; it is only handed to the
     * RolesActionsFilter built below.
     */
    public ProjectResource(
            ProjectService serviceV1,
            ProjectServiceV2Impl serviceV2,
            ProjectsMigrationComparator projectsMigrationComparator,
            AuthorizationService authorizationService,
            FeatureAdoptionService featureAdoptionService,
            RestProjectMapper mapper,
            RestRoleMapper roleMapper,
            EnvironmentsService environmentsServiceV1,
            EnvironmentServiceV2 environmentsServiceV2,
            EnvironmentMapping environmentMapping,
            ProjectAdminAuthenticator projectAdminAuthenticator,
            EnvironmentsMigrationComparator comparator,
            MembersMigrationComparator membersMigrationComparator,
            ProjectV2EnabledEntitiesUtils enabledEntities,
            LegacyLicenseService licenseService,
            InternalConfigurationServicePool accessConfiguration,
            AccessClientVersionProvider clientVersionProvider,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        this.serviceV1 = serviceV1;
        this.serviceV2 = serviceV2;
        this.projectsMigrationComparator = projectsMigrationComparator;
        this.authorizationService = authorizationService;
        this.featureAdoptionService = featureAdoptionService;
        this.mapper = mapper;
        this.roleMapper = roleMapper;
        this.environmentsServiceV1 = environmentsServiceV1;
        this.environmentsServiceV2 = environmentsServiceV2;
        this.environmentMapping = environmentMapping;
        this.projectAdminAuthenticator = projectAdminAuthenticator;
        this.comparator = comparator;
        this.membersMigrationComparator = membersMigrationComparator;
        this.enabledEntities = enabledEntities;
        this.licenseService = licenseService;
        this.accessConfiguration = accessConfiguration;
        // Both dependencies must be present at construction, because the filter keeps them for its
        // later shouldFilterOutApplication checks in getProject.
        this.rolesActionsFilter = new RolesActionsFilter(clientVersionProvider, accessConfiguration);
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
    }

    // For roles: return V1 or V2 service based on the enabled entities
    private ProjectService getEnabledServiceForRoles(String projectKey) {
        // Unlike the other selectors, the roles flag is asked per project, so two projects can be
        // read from different stores in the same run.
        if (enabledEntities.isRolesV2Enabled(projectKey)) {
            return serviceV2;
        }
        // Use V1 service by default
        return serviceV1;
    }

    // For groups: return V1 or V2 service based on the enabled entities
    private ProjectService getEnabledServiceForGroups() {
        if (enabledEntities.isGroupsV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    // For users: return V1 or V2 service based on the enabled entities
    private ProjectService getEnabledServiceForUsers() {
        if (enabledEntities.isUsersV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    // For project endpoints: return V1 or V2 service based on the enabled entities
    private ProjectService getEnabledService() {
        // Drives the plain project reads in listProjects and getProject; project writes ignore
        // this flag and use isV2Only instead.
        if (enabledEntities.isProjectV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    /**
     * <pre>
     * API Endpoint: Create Project
     * POST /v1/projects
     * </pre>
     */
    @POST
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response createProject(ProjectModel request) {
        // Only an admin may create a project. The check runs before validation, so a non-admin is
        // refused without learning whether the key or name is taken.
        authorizationService.assertAdmin();
        // On an edge node any key other than the exact "default" is rejected here.
        assertNotCustomProjectOnEdgeNode(request.getProjectKey());
        // Both services are passed in, so a key or display name that already exists in either
        // store blocks creation.
        ProjectUtils.validateProjectNameNotExists(request.getProjectKey(), request.getDisplayName(), serviceV1, serviceV2);
        log.trace("Create: {}", request);
        // One mapped entity is reused for both stores below, so V1 and V2 receive the same input.
        ProjectEntity projectEntity = mapper.toProjectEntity(request);
        ProjectEntity result;

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = serviceV2.createProject(projectEntity);
        } else {
            // V1 runs first. If the V2 create then throws, the exception propagates and nothing
            // here reverses the V1 create.
            result = serviceV1.createProject(projectEntity);
            ProjectEntity projectV2 = serviceV2.createProject(projectEntity);
            // The comparator receives V1 and V2 results; the response is still built from the V1
            // result.
            projectsMigrationComparator.compareProjects(result, projectV2);
        }

        // The 201 body is the stored entity mapped back to a model, not the request as sent.
        return Response.status(Response.Status.CREATED).entity(mapper.toProjectModel(result)).build();
    }

    /**
     * <pre>
     * API Endpoint: List Project
     * GET /v1/projects
     * </pre>
     */
    @GET
    @Produces("application/json; charset=UTF-8")
    public Response listProjects() {
        log.trace("List projects");
        // Needs authentication only, not admin. Which projects come back is decided by
        // getAdministeredProjects of the selected service.
        authorizationService.assertAuthenticated();
        // The default project is filtered out of the listing
        List<ProjectEntity> projects = getEnabledService()
                .getAdministeredProjects()
                .stream()
                .filter(projectEntity -> !projectEntity.getProjectKey().equalsIgnoreCase("default"))
                .toList();
        // toArray gives an Object[], which is serialized as a bare JSON array of project models
        // with no wrapper object.
        return Response.status(Response.Status.OK).entity(projects.stream().map(mapper::toProjectModel).toArray()).build();
    }

    /**
     * <pre>
     * API Endpoint: Update Project
     * PUT /v1/projects/{projectKey}
     * </pre>
     */
    @PUT
    @Path("{projectKey}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response editProject(@PathParam("projectKey") String projectKey, ProjectModel request) {
        // Same order as create: admin check, then the edge-node guard, then the body checks.
        authorizationService.assertAdmin();
        assertNotCustomProjectOnEdgeNode(projectKey);
        log.trace("Edit: project key `{}`; request: `{}`", projectKey, request);
        // Check if the request body has a project key and if it matches the requested project key
        if (isNotBlank(request.getProjectKey()) && !projectKey.equalsIgnoreCase(request.getProjectKey())) {
            throw new IllegalArgumentException("project key mismatch requested project key doesn't match the body project key");
        }
        // We map the request to an attributes object to avoid changing the project key
        ProjectAttributes projectAttributes = mapper.toProjectAttributes(request);
        ProjectEntity result;

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = serviceV2.editProjectAttributes(projectKey, projectAttributes);
        } else {
            // Dual mode edits V1 first and V2 second, then compares them. The reply uses the V1
            // entity.
            result = serviceV1.editProjectAttributes(projectKey, projectAttributes);
            ProjectEntity projectEntityV2 = serviceV2.editProjectAttributes(projectKey, projectAttributes);
            projectsMigrationComparator.compareProjects(result, projectEntityV2);
        }

        return Response.ok(mapper.toProjectModel(result)).build();
    }

    /**
     * <pre>
     * API Endpoint: Get Project
     * GET /v1/projects/{projectKey}
     * </pre>
    */
    @GET
    @Path("{projectKey}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProject(@PathParam("projectKey") String projectKey) {
        log.trace("Get: project key `{}`", projectKey);
        // A missing project becomes ProjectNotFoundException, with the requested key in the
        // message.
        ProjectEntity projectEntity = getEnabledService().getProject(projectKey, false)
                .orElseThrow(() -> new ProjectNotFoundException(String.format("Could not find project with key `%s`", projectKey)));

        // When the filter asks for it, the entity is swapped for the copy returned by
        // ProjectUtils.disableApplicationForProject before mapping, so callers that the filter
        // targets get that reduced view.
        if (rolesActionsFilter.shouldFilterOutApplication()) {
            projectEntity = ProjectUtils.disableApplicationForProject(projectEntity);
        }

        return Response.ok(mapper.toProjectModel(projectEntity)).build();
    }

    /**
     * <pre>
     * API Endpoint: Remove Project
     * DELETE /v1/projects/{projectKey}
     * </pre>
     */
    @DELETE
    @Path("{projectKey}")
    @Authorized(AuthorizationType.ADMIN)
    public Response removeProject(@PathParam("projectKey") String projectKey) {
        // No comparison runs on delete. If the V1 delete throws, the V2 delete is never reached.
        log.trace("Remove: project key `{}`", projectKey);

        // Remove project from V1 first unless only V2 is in use

        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            serviceV1.deleteProject(projectKey);
        }

        // The V2 delete runs in both modes, so V2 is the store always targeted.
        serviceV2.deleteProject(projectKey);

        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: List Project Users
     * GET /v1/projects/{projectKey}/users
     * </pre>
     */
    @GET
    @Path("/{projectKey}/users")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true, allowedScope = "project:${projectKey}/members/users:r")
    public Response listProjectUsers(@PathParam("projectKey") String projectKey) {
        log.trace("List users: project key `{}`", projectKey);

        // The store is chosen by the global users flag. The returned map is flattened into
        // name-and-roles entries.
        Map<String, ProjectMembership> users = getEnabledServiceForUsers().getProjectUsers(projectKey);
        List<ProjectMembershipData> membershipData = convertMembersMapToList(users);

        // The list is wrapped in a members field instead of being sent as a bare array, unlike the
        // project and role lists.
        return Response.ok(ProjectMembersResponse.builder().members(membershipData).build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Get Project User
     * GET /v1/projects/{projectKey}/users/{user}
     * </pre>
     */
    @GET
    @Path("/{projectKey}/users/{user}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response getProjectUser(@PathParam("projectKey") String projectKey, @PathParam("user") String user) {
        log.trace("Get user: project key `{}`; username `{}`", projectKey, user);

        // An absent membership becomes UserNotFoundException, and the 200 body takes the name from
        // the path with the roles from the store.
        ProjectMembership userMembership = getEnabledServiceForUsers().getProjectUser(projectKey, user)
                .orElseThrow(() -> new UserNotFoundException(String.format("Could not find user `%s` in project '%s'", user, projectKey)));

        return Response.ok(ProjectMembershipData.builder()
                .name(user)
                .roles(userMembership.getRoles())
                .build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Add or Edit Project User
     * PUT /v1/projects/{projectKey}/users/{user}
     * </pre>
     */
    @PUT
    @Path("{projectKey}/users/{user}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response upsertUser(
            @PathParam("projectKey") String projectKey,
            @PathParam("user") String user,
            ProjectMembershipData projectMembershipData
    ) {
        // There is no @Authorized annotation here. The authorization check runs inside the try
        // after the payload check, so a refused caller or a bad payload is also counted as a
        // failed adoption event.
        try {
            // Runs before anything else, so a null body or a body without roles fails fast with
            // IllegalArgumentException.
            validateMembershipPayload(projectMembershipData);

            // A single-entry map keyed by the path user. It feeds the permission check, the
            // anonymous check and the upsert, so all three see the same requested roles.
            Map<String, ProjectMembership> membershipMap = Map.of(user,
                    ProjectMembership.builder()
                            .roles(projectMembershipData.getRoles())
                            .build());

            // The third argument is false for users and true in addAdminGroup, so the
            // authenticator is told the member is a user, not a group.
            projectAdminAuthenticator.assertLoggedInCanManageMembers(projectKey, membershipMap, false);
            assertNotCustomProjectOnEdgeNode(projectKey);
            // Rejects a map keyed "anonymous" unless the configuration allows anonymous members in
            // projects.
            assertAnonymousUserAllowedInProject(membershipMap);
            log.trace("Upsert user: project key `{}`; username `{}`; data `{}`", projectKey, user, projectMembershipData);

            // In dual mode the returned membership is the V1 one; in V2-only mode it is the V2
            // one.
            ProjectMembership projectMembership = enabledEntities.isV2Only() ?
                    upsertUserV2(projectKey, membershipMap) : upsertUsersAndCompare(projectKey, membershipMap);

            featureAdoptionService.trackAdoption("projects", "changed", true, FeatureAdoptionConstant.USER_ROLE_CHANGED_PROJECT_LABELS);
            // The response echoes the request but replaces its roles with the stored roles, so any
            // change made by the store is visible to the caller.
            return Response.ok(projectMembershipData.toBuilder().roles(projectMembership.getRoles()).build()).build();
        } catch (Throwable ex) {
            featureAdoptionService.trackAdoption("projects", "changed", false, FeatureAdoptionConstant.USER_ROLE_CHANGED_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * <pre>
     * API Endpoint: Remove Project User
     * DELETE /v1/projects/{projectKey}/users/{user}
     * </pre>
     */
    @DELETE
    @Path("{projectKey}/users/{user}")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response removeUser(@PathParam("projectKey") String projectKey, @PathParam("user") String user) {
        // Unlike upsertUser, authorization comes from the annotation; here the method itself only
        // adds the edge-node guard.
        assertNotCustomProjectOnEdgeNode(projectKey);
        log.trace("Remove user: project key `{}`; username `{}`", projectKey, user);

        // serviceV1.removeMember throws if the user is not found in V1, so NotFoundException is ignored

        if (!enabledEntities.isV2Only()) {
            try {
                // The false flag marks the member as a user. A missing V1 user is logged at debug
                // level so the V2 removal still runs.
                serviceV1.removeMember(projectKey, user, false);
            } catch (NotFoundException e) {
                log.debug("Failed to remove user '{}' from V1 for project '{}': {}", user, projectKey, e.getMessage());
            }
        }

        // Exceptions from V2, including not-found, are not caught and reach the caller.
        serviceV2.removeMember(projectKey, user, false);

        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: List Project Groups
     * GET /v1/projects/{projectKey}/groups
     * </pre>
     */
    @GET
    @Path("/{projectKey}/groups")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response listProjectGroups(@PathParam("projectKey") String projectKey) {
        log.trace("List groups: project key `{}`", projectKey);

        // Reads follow the global groups flag, independent of the users and roles flags.
        Map<String, ProjectMembership> groups = getEnabledServiceForGroups().getProjectGroups(projectKey);
        List<ProjectMembershipData> membershipData = convertMembersMapToList(groups);

        return Response.ok(ProjectMembersResponse.builder().members(membershipData).build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Get Project Group
     * GET /v1/projects/{projectKey}/groups/{group}
     * </pre>
     */
    @GET
    @Path("/{projectKey}/groups/{group}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response getProjectGroup(@PathParam("projectKey") String projectKey, @PathParam("group") String group) {
        log.trace("Get user: project key `{}`; group `{}`", projectKey, group);

        // A missing group is reported with UserNotFoundException, the same type the user lookup
        // throws.
        ProjectMembership groupMembership = getEnabledServiceForGroups().getProjectGroup(projectKey, group)
                .orElseThrow(() -> new UserNotFoundException(String.format("Could not find group `%s` in project '%s'", group, projectKey)));

        return Response.ok(ProjectMembershipData.builder()
                .name(group)
                .roles(groupMembership.getRoles())
                .build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Add or Edit Project Group
     * PUT /v1/projects/{projectKey}/groups/{group}
     * </pre>
     */
    @PUT
    @Path("{projectKey}/groups/{group}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response upsertGroup(
            @PathParam("projectKey") String projectKey,
            @PathParam("group") String group,
            ProjectMembershipData projectMembershipData
    ) {
        try {
            // Same payload rules as upsertUser: a null body or null roles is refused before the
            // map is built.
            validateMembershipPayload(projectMembershipData);

            Map<String, ProjectMembership> membershipMap = Map.of(group,
                    ProjectMembership.builder()
                            .roles(projectMembershipData.getRoles())
                            .build());

            // Unlike upsertUser, this method does not call assertLoggedInCanManageMembers or the
            // anonymous-member check; access comes only from the annotation.
            assertNotCustomProjectOnEdgeNode(projectKey);
            log.trace("Upsert group: project key `{}`; group `{}`; data `{}`", projectKey, group, projectMembershipData);

            // Picks V2-only or dual write with comparison; the membership used for the reply comes
            // from V1 in dual mode.
            ProjectMembership projectMembership = enabledEntities.isV2Only() ?
                    upsertGroupV2(projectKey, membershipMap) : upsertGroupsAndCompare(projectKey, membershipMap);

            featureAdoptionService.trackAdoption("projects", "changed", true, FeatureAdoptionConstant.GROUP_USER_ROLE_CHANGED_PROJECT_LABELS);

            return Response.ok(projectMembershipData.toBuilder().roles(projectMembership.getRoles()).build()).build();
        } catch (Throwable ex) {
            // Failure is recorded under the group label set, then the original exception is
            // rethrown unchanged.
            featureAdoptionService.trackAdoption("projects", "changed", false, FeatureAdoptionConstant.GROUP_USER_ROLE_CHANGED_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * <pre>
     * API Endpoint: Remove Project Group
     * DELETE /v1/projects/{projectKey}/groups/{group}
     * </pre>
     */
    @DELETE
    @Path("{projectKey}/groups/{group}")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response removeGroup(@PathParam("projectKey") String projectKey, @PathParam("group") String group) {
        // Edge-node guard, then V1 removal with NotFoundException tolerated, then V2 removal,
        // which always runs unless V1 throws some other exception.
        assertNotCustomProjectOnEdgeNode(projectKey);
        log.trace("Remove group: project key `{}`; group `{}`", projectKey, group);
        // serviceV1.removeMember throws if the group is not found in V1, so NotFoundException is ignored

        if (!enabledEntities.isV2Only()) {
            try {
                // The true flag marks the member as a group. A NotFoundException from V1 is only
                // logged, so V2 is still cleaned.
                serviceV1.removeMember(projectKey, group, true);
            } catch (NotFoundException e) {
                log.debug("Failed to remove group '{}' from V1 for project '{}': {}", group, projectKey, e.getMessage());
            }
        }

        serviceV2.removeMember(projectKey, group, true);
        return Response.noContent().build();
    }

    /**
     * Convert map of ProjectMembership to a list of ProjectMembershipData which include member name and project roles.
     */
    @Nonnull
    private List<ProjectMembershipData> convertMembersMapToList(Map<String, ProjectMembership> membersMap) {
        // Output order follows the map's iteration order. An empty map gives an empty,
        // unmodifiable list.
        return membersMap.entrySet().stream()
                .map(membership ->
                        ProjectMembershipData.builder()
                                .name(membership.getKey())
                                .roles(membership.getValue().getRoles())
                                .build())
                .toList();
    }

    /**
     * <pre>
     * API Endpoint: Create Role
     * POST /v1/projects/{projectKey}/roles
     * </pre>
    */
    @POST
    @Path("{projectKey}/roles")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response createRole(@PathParam("projectKey") String projectKey, RoleModel projectRole) {
        log.trace("Create role: project key `{}`; role `{}`", projectKey, projectRole);

        // Both maps are loaded before the write. The name map converts the request into an entity,
        // and the id map converts the stored result back for the response.
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);

        RoleEntity roleEntity = roleMapper.toEntity(projectRole, envNameMap);
        RoleEntity result;

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = serviceV2.insertProjectRole(projectKey, roleEntity);
        } else {
            // Dual mode inserts the same role entity into V1 and then V2, and compareRoles checks
            // the two results.
            result = serviceV1.insertProjectRole(projectKey, roleEntity);
            RoleEntity createdV2 = serviceV2.insertProjectRole(projectKey, roleEntity);
            projectsMigrationComparator.compareRoles(result, createdV2);
        }
        // The 201 body is the stored role mapped with the id map loaded before the insert.
        return Response.status(Response.Status.CREATED).entity(roleMapper.fromEntity(result, envIdMap)).build();
    }

    /**
     * <pre>
     * API Endpoint: List Project Roles
     * GET /v1/projects/{projectKey}/roles
     * </pre>
     */
    @GET
    @Path("{projectKey}/roles")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectRoles(@PathParam("projectKey") String projectKey) {
        log.trace("List roles: project key `{}`", projectKey);
        // The store depends on the per-project roles flag, so the result for one project can come
        // from V2 while another still reads V1.
        RolesEntity projectRoles = getEnabledServiceForRoles(projectKey).getProjectRoles(projectKey);
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);

        // Every role goes through the same environment id map, and the result is sent as a bare
        // JSON array.
        return Response.ok(projectRoles.getRoles().stream()
                .map(entity -> roleMapper.fromEntity(entity, envIdMap))
                .toArray()).build();
    }

    /**
     * <pre>
     * API Endpoint: Get Project Role
     * GET /v1/projects/{projectKey}/roles/{role}
     * </pre>
     */
    @GET
    @Path("{projectKey}/roles/{role}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey")
    public Response getProjectRole(@PathParam("projectKey") String projectKey, @PathParam("role") String role) {
        log.trace("Get role: project key `{}`; role `{}`", projectKey, role);
        // Loaded from the store chosen for this project; the mapper then applies the allowed
        // environment ids.
        RoleEntity projectRole = getEnabledServiceForRoles(projectKey).getProjectRole(projectKey, role);
        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);

        return Response.ok(roleMapper.fromEntity(projectRole, envIdMap)).build();
    }

    /**
     * <pre>
     * API Endpoint: Update Project Role
     * PUT /v1/projects/{projectKey}/roles/{role}
     * </pre>
     */
    @PUT
    @Path("{projectKey}/roles/{role}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response updateProjectRole(
            @PathParam("projectKey") String projectKey,
            @PathParam("role") String role,
            RoleModel projectRole) {
        log.trace("Upsert role: project key `{}`; role `{}`", projectKey, projectRole);
        // A blank body name is allowed and the comparison ignores case: path "dev" with body "Dev"
        // passes, while body "qa" throws IllegalArgumentException.
        if (isNotBlank(projectRole.getName()) && !role.equalsIgnoreCase(projectRole.getName())) {
            throw new IllegalArgumentException("role name mismatch; requested path role name doesn't match the request body role name");
        }

        Map<String, String> envIdMap = environmentMapping.getAllowedEnvIdMap(projectKey);
        Map<String, String> envNameMap = environmentMapping.getAllowedEnvNameMapForProjectKeys(projectKey);

        // The path name replaces the body name, so for path "dev" and body "Dev" the entity is
        // stored as "dev".
        RoleEntity roleEntity = roleMapper.toEntity(projectRole.toBuilder().name(role).build(), envNameMap);

        RoleEntity result;

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            result = serviceV2.updateProjectRole(projectKey, roleEntity);
        } else {
            // Same dual-write order as createRole: V1, then V2, then compareRoles, with the V1
            // result mapped for the reply.
            result = serviceV1.updateProjectRole(projectKey, roleEntity);
            RoleEntity updatedV2 = serviceV2.updateProjectRole(projectKey, roleEntity);
            projectsMigrationComparator.compareRoles(result, updatedV2);
        }
        return Response.ok(roleMapper.fromEntity(result, envIdMap)).build();
    }

    /**
     * <pre>
     * API Endpoint: Remove Project Role
     * DELETE /v1/projects/{projectKey}/roles/{role}
     * </pre>
     */
    @DELETE
    @Path("{projectKey}/roles/{role}")
    @Authorized(value = AuthorizationType.PROJECT_ADMIN, projectKeyPathParam = "projectKey", manageProjectMembers = true)
    public Response deleteProjectRole(@PathParam("projectKey") String projectKey, @PathParam("role") String role) {
        log.trace("Remove role: project key `{}`; role `{}`", projectKey, role);
        // serviceV1.removeProjectScopedRole throws if the role is not found in V1, so NotFoundException is ignored

        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            try {
                // V1 removes through removeProjectScopedRole while V2 uses removeRole. A V1
                // not-found is only logged.
                serviceV1.removeProjectScopedRole(projectKey, role);
            } catch (NotFoundException e) {
                log.debug("Failed to delete project role '{}' from V1 for project '{}': {}", role, projectKey, e.getMessage());
            }
        }

        serviceV2.removeRole(projectKey, role);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Add Admin User
     * POST /v1/projects/{project}/user/{username}/admin
     * </pre>
     * @deprecated use PUT /v1/projects/{projectKey}/users/{user}
     */
    @Deprecated
    @POST
    @Path("{project}/user/{username}/admin")
    public Response addAdminUser(@PathParam("project") String project, @PathParam("username") String user) {
        // The role is fixed to "Project Admin"; this map exists only for the permission and
        // anonymous checks, since the writes below take the role as a plain argument.
        Map<String, ProjectMembership> membershipMap = Map.of(user,
                ProjectMembership.builder().role("Project Admin").build());
        projectAdminAuthenticator.assertLoggedInCanManageMembers(project, membershipMap, false);
        assertNotCustomProjectOnEdgeNode(project);
        assertAnonymousUserAllowedInProject(membershipMap);

        if (!enabledEntities.isV2Only()) {
            // No comparison or result is used here; each store just adds the user as a non-group
            // member with the fixed role.
            serviceV1.addMember(project, user, false, "Project Admin");
        }

        serviceV2.addMember(project, user, false, "Project Admin");

        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Get Admin User
     * GET /v1/projects/{project}/user/{username}/admin
     * </pre>
     * @deprecated use GET /v1/projects/{projectKey}/users/{user}
     */
    @Deprecated
    @GET
    @Path("{project}/user/{username}/admin")
    @Produces("application/json; charset=UTF-8")
    public Response isAdminUser(
            @PathParam("project") String project,
            @PathParam("username") String user,
            @QueryParam("additionalGroups") StringList additionalGroups,
            @QueryParam("userGroupsApply") boolean userGroupsApply) {
        // Requires a full admin even though the question concerns one project.
        authorizationService.assertAdmin();

        // The query asks whether the user holds "Project Admin". A missing userGroupsApply
        // parameter binds to false, because JAX-RS gives a primitive boolean that default.
        UserRequestEntity.UserRequestEntityBuilder userRequestEntityBuilder = UserRequestEntity.builder()
                .name(user)
                .role("Project Admin")
                .groupsApply(userGroupsApply);

        // additionalGroups is only set when the query parameter is present; otherwise the builder
        // keeps its default.
        if (additionalGroups != null) {
            userRequestEntityBuilder.additionalGroups(additionalGroups);
        }
        // Read-only, so it goes to the store chosen by the users flag and is never compared.
        boolean isAdmin = getEnabledServiceForUsers().isProjectMember(project, userRequestEntityBuilder.build());

        return Response.ok(ProjectAdminResponse.builder().admin(isAdmin).build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Remove Admin User
     * DELETE /v1/projects/{project}/user/{username}/admin
     * </pre>
     * @deprecated use DELETE /v1/projects/{projectKey}/users/{user}
     */
    @Deprecated
    @DELETE
    @Path("{project}/user/{username}/admin")
    public Response deleteAdminUser(@PathParam("project") String project, @PathParam("username") String user) {
        // Uses the single-argument authenticator check, which gets no membership map.
        projectAdminAuthenticator.assertLoggedInCanManageMembers(project);
        assertNotCustomProjectOnEdgeNode(project);

        if (!enabledEntities.isV2Only()) {
            // Unlike removeUser, a NotFoundException from V1 is not caught here, so it ends the
            // request before V2 is touched.
            serviceV1.removeMember(project, user, false);
        }

        serviceV2.removeMember(project, user, false);

        // Answers 205 Reset Content, while the newer removal endpoints answer 204.
        return Response.status(Response.Status.RESET_CONTENT).build();
    }

    /**
     * <pre>
     * API Endpoint: Add Admin Group
     * POST /v1/projects/{project}/group/{groupname}/admin
     * </pre>
     * @deprecated use PUT /v1/projects/{projectKey}/groups/{group}
     */
    @Deprecated
    @POST
    @Path("{project}/group/{groupname}/admin")
    public Response addAdminGroup(@PathParam("project") String project, @PathParam("groupname") String group) {
        // The third argument is true, so the requested "Project Admin" membership is checked as a
        // group membership. No anonymous check applies to groups.
        projectAdminAuthenticator.assertLoggedInCanManageMembers(project,
                Map.of(group, ProjectMembership.builder().role("Project Admin").build()),
                true);
        assertNotCustomProjectOnEdgeNode(project);

        if (!enabledEntities.isV2Only()) {
            serviceV1.addMember(project, group, true, "Project Admin");
        }

        // Runs in both modes after the optional V1 add, with group flag true and the fixed role.
        serviceV2.addMember(project, group, true, "Project Admin");

        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Get Admin Group
     * GET /v1/projects/{project}/group/{groupname}/admin
     * </pre>
     * @deprecated use GET /v1/projects/{projectKey}/groups/{group}
     */
    @Deprecated
    @GET
    @Path("{project}/group/{groupname}/admin")
    @Produces("application/json; charset=UTF-8")
    public Response isAdminGroup(@PathParam("project") String project, @PathParam("groupname") String group) {
        authorizationService.assertAdmin();
        // The answer comes from isGroupProjectAdmin on the store chosen by the groups flag,
        // wrapped as the admin field.
        return Response.ok(ProjectAdminResponse.builder().admin(getEnabledServiceForGroups().isGroupProjectAdmin(project, group)).build()).build();
    }

    /**
     * <pre>
     * API Endpoint: Remove Admin Group
     * DELETE /v1/projects/{project}/group/{groupname}/admin
     * </pre>
     * @deprecated use DELETE /v1/projects/{projectKey}/groups/{group}
     */
    @Deprecated
    @DELETE
    @Path("{project}/group/{groupname}/admin")
    public Response deleteAdminGroup(@PathParam("project") String project, @PathParam("groupname") String group) {
        projectAdminAuthenticator.assertLoggedInCanManageMembers(project);
        assertNotCustomProjectOnEdgeNode(project);

        if (!enabledEntities.isV2Only()) {
            // As in deleteAdminUser, a V1 failure is not caught and stops the V2 removal; the
            // group flag is true here.
            serviceV1.removeMember(project, group, true);
        }

        serviceV2.removeMember(project, group, true);

        return Response.status(Response.Status.RESET_CONTENT).build();
    }

    /**
     * <pre>
     * API Endpoint: Move Repo
     * PUT /v1/projects/{projectKey}/repositories/{repoName}
     * </pre>
     * @deprecated use "PUT /v1/projects/_/attach/repositories/{repoName}/{targetProjectKey}"
     */
    @Deprecated
    @PUT
    @Path("{projectKey}/repositories/{repoName}")
    @Authorized(AuthorizationType.ADMIN)
    public Response moveRepo(
            @PathParam("projectKey") String projectKey,
            @PathParam("repoName") String repoName,
            @QueryParam("force") boolean force) {
        // The path project key is the target project for the move. force is passed unchanged to
        // both stores, and a missing query parameter binds to false.
        if (!enabledEntities.isV2Only()) {
            serviceV1.moveProjectResource(projectKey, repoName, REPO, force);
        }

        serviceV2.moveProjectResource(projectKey, repoName, REPO, force);

        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Get Resource Repository
     * GET /v1/projects/_/repositories/{repoName}
     * </pre>
     */
    @GET
    @Path("_/repositories/{repoName}")
    @Produces("application/json; charset=UTF-8")
    @Authorized(AuthorizationType.ADMIN)
    public Response getRepo(@PathParam("repoName") String repoName) {
        log.trace("Get repo: repoName `{}`", repoName);
        // The resource flag picks the store. The repository key type and name find the owning
        // project, and a miss becomes NotFoundException.
        ProjectEntity projectEntity = getEnabledServiceForResource()
                .getProjectForResource(REPO.getKey(), repoName, false)
                .orElseThrow(() -> new NotFoundException(String.format("Could not find resource with name `%s`", repoName)));

        // The model is taken from the project's resources, first by type key and then by
        // repository name, with the environment ids allowed for the owning project.
        ResourceModel resourceModel = mapper.toResourceModel(
                projectEntity.getResources().get(REPO.getKey()).getResources().get(repoName),
                environmentMapping.getAllowedEnvIdMap(projectEntity.getProjectKey()));
        // The assignment is only stamped for non-default owners (case ignored), so a repository in
        // "default" keeps whatever assignedTo the mapper produced.
        if (!"default".equalsIgnoreCase(projectEntity.getProjectKey())) {
            resourceModel = resourceModel.toBuilder().assignedTo(projectEntity.getProjectKey()).build();
        }
        return Response.ok(resourceModel).build();
    }

    // For resource/repository: return V1 or V2 service based on the enabled entities
    private ProjectService getEnabledServiceForResource() {
        // Resource reads use their own flag, separate from the project, user, group and role
        // flags.
        if (enabledEntities.isResourceV2Enabled()) {
            return serviceV2;
        }
        return serviceV1;
    }

    /**
     * <pre>
     * API Endpoint: Attach Resource to Environment
     * PUT /v1/projects/_/attach/repositories/{repoName}/environments/{envName}
     * </pre>
     */
    @PUT
    @Path("_/attach/repositories/{repoName}/environments/{envName}")
    @Authorized(AuthorizationType.ADMIN)
    public Response attachEnv(@PathParam("repoName") String repoName, @PathParam("envName") String envName) {
        if (!enabledEntities.isV2Only()) {
            // Each store attaches the named environment to the repository, V1 first unless only V2
            // is in use.
            serviceV1.attachEnvironmentOnResource(REPO, repoName, envName);
        }

        serviceV2.attachEnvironmentOnResource(REPO, repoName, envName);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Move Resource Repository
     * PUT /v1/projects/_/attach/repositories/{repoName}/{targetProjectKey}
     * </pre>
     */
    @PUT
    @Path("_/attach/repositories/{repoName}/{targetProjectKey}")
    @Authorized(AuthorizationType.ADMIN)
    public Response moveRepoResource(
            @PathParam("targetProjectKey") String targetProjectKey,
            @PathParam("repoName") String repoName,
            @QueryParam("force") boolean force) {
        // Failures of any Throwable type are counted as failed "assigned" events and rethrown;
        // success is counted only after both stores accept the move.
        try {
            log.trace("Move resource: project key `{}`; repoName `{}`", targetProjectKey, repoName);

            if (!enabledEntities.isV2Only()) {
                // Same service call as the deprecated moveRepo, but the target key comes from the
                // last path segment.
                serviceV1.moveProjectResource(targetProjectKey, repoName, REPO, force);
            }

            serviceV2.moveProjectResource(targetProjectKey, repoName, REPO, force);

            featureAdoptionService.trackAdoption("projects", "assigned", true, FeatureAdoptionConstant.REPO_ASSIGNED_PROJECT_LABELS);
            return Response.noContent().build();
        } catch (Throwable ex) {
            featureAdoptionService.trackAdoption("projects", "assigned", false, FeatureAdoptionConstant.REPO_ASSIGNED_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * <pre>
     * API Endpoint: Unassign Resource Repository
     * DELETE /v1/projects/_/attach/repositories/{repoName}
     * </pre>
     */
    @DELETE
    @Path("_/attach/repositories/{repoName}")
    @Authorized(AuthorizationType.ADMIN)
    public Response unassignRepo(@PathParam("repoName") String repoName) {
        log.trace("Unassign resource: repoName `{}`", repoName);

        if (!enabledEntities.isV2Only()) {
            // The resource type is fixed to repository; nothing is compared and the response is
            // 204.
            serviceV1.unassignProjectResource(repoName, REPO);
        }

        serviceV2.unassignProjectResource(repoName, REPO);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Share Repository with All Projects
     * PUT /v1/projects/_/share/repositories/{repoName}?readOnly=isReadOnly
     * </pre>
     */
    @PUT
    @Path("_/share/repositories/{repoName}")
    @Authorized(AuthorizationType.ADMIN)
    public Response shareRepoWithAll(
            @PathParam("repoName") String repoName,
            @QueryParam("readOnly") boolean readOnly) {
        // This try catches Exception instead of Throwable, so an Error skips the failure metric
        // and propagates untracked.
        try {
            log.trace("Share with all; repoName `{}`; read only `{}`", repoName, readOnly);
            if (!enabledEntities.isV2Only()) {
                // readOnly comes straight from the query string and is false when absent.
                serviceV1.shareResourceWithAllProjects(repoName, REPO, readOnly);
            }

            serviceV2.shareResourceWithAllProjects(repoName, REPO, readOnly);

            featureAdoptionService.trackAdoption("projects", "shared", true, FeatureAdoptionConstant.REPO_SHARED_ALL_PROJECT_LABELS);
            return Response.noContent().build();
        } catch (Exception ex) {
            featureAdoptionService.trackAdoption("projects", "shared", false, FeatureAdoptionConstant.REPO_SHARED_ALL_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * <pre>
     * API Endpoint: Unshare Repository From All Projects
     * DELETE /v1/projects/_/share/repositories/{repoName}
     * </pre>
     */
    @DELETE
    @Path("_/share/repositories/{repoName}")
    @Authorized(AuthorizationType.ADMIN)
    public Response unsharedRepoWithAll(@PathParam("repoName") String repoName) {
        log.trace("Unshare with all; repoName `{}`", repoName);
        if (!enabledEntities.isV2Only()) {
            // Each store drops the share with all projects; no adoption metric is recorded for
            // unsharing.
            serviceV1.unshare(repoName, REPO);
        }

        serviceV2.unshare(repoName, REPO);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Share Repository With Project
     * PUT /v1/projects/_/share/repositories/{repoName}/{targetProjectKey}?readOnly=isReadOnly
     * </pre>
     */
    @PUT
    @Path("_/share/repositories/{repoName}/{targetProjectKey}")
    @Authorized(AuthorizationType.ADMIN)
    public Response shareRepoWithProject(
            @PathParam("repoName") String repoName,
            @PathParam("targetProjectKey") String targetProjectKey,
            @QueryParam("readOnly") boolean readOnly) {
        try {
            log.trace("Share resource: project key `{}`; repoName `{}`; read only `{}`", targetProjectKey, repoName, readOnly);
            if (!enabledEntities.isV2Only()) {
                // The last argument is false here and true in unsharedRepoWithProject, so the same
                // service method both shares and unshares with a single project.
                serviceV1.shareResourceWithProject(repoName, REPO, targetProjectKey, readOnly, false);
            }

            serviceV2.shareResourceWithProject(repoName, REPO, targetProjectKey, readOnly, false);
            featureAdoptionService.trackAdoption("projects", "shared", true, FeatureAdoptionConstant.REPO_SHARED_PROJECT_LABELS);
            return Response.noContent().build();
        } catch (Exception ex) {
            featureAdoptionService.trackAdoption("projects", "shared", false, FeatureAdoptionConstant.REPO_SHARED_PROJECT_LABELS);
            throw ex;
        }
    }

    /**
     * <pre>
     * API Endpoint: Unshare Repository With Project
     * DELETE /v1/projects/_/share/repositories/{repoName}/{targetProjectKey}
     * </pre>
     */
    @DELETE
    @Path("_/share/repositories/{repoName}/{targetProjectKey}")
    @Authorized(AuthorizationType.ADMIN)
    public Response unsharedRepoWithProject(
            @PathParam("repoName") String repoName,
            @PathParam("targetProjectKey") String targetProjectKey) {
        log.trace("Unshare resource: project key `{}`; repoName `{}`", targetProjectKey, repoName);
        if (!enabledEntities.isV2Only()) {
            // Unsharing reuses shareResourceWithProject with readOnly false and the final flag
            // true, instead of calling a separate unshare method.
            serviceV1.shareResourceWithProject(repoName, REPO, targetProjectKey, false, true);
        }

        serviceV2.shareResourceWithProject(repoName, REPO, targetProjectKey, false, true);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: List Environments within Project
     * GET /v1/projects/{projectKey}/environments
     * </pre>
     */
    @GET
    @Path("/{projectKey}/environments")
    @Produces("application/json; charset=UTF-8")
    public Response getEnvironments(@PathParam("projectKey") String projectKey) {
        log.trace("Get Environments for project key `{}`", projectKey);
        // Checked explicitly instead of by annotation, before any store is read.
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        // The per-project environments flag chooses the store. Either branch returns only the
        // environment names, so ids never reach the caller.
        if (enabledEntities.isEnvironmentsV2Enabled(projectKey)) {
            return Response.status(Response.Status.OK).entity(
                    environmentsServiceV2.getEnvironments(projectKey).stream()
                            .map(env -> EnvironmentModel.builder()
                                    .name(env.getName())
                                    .build())
                            .toList()
            ).build();
        } else {
            return Response.status(Response.Status.OK).entity(
                    environmentsServiceV1.getEnvironments(projectKey).stream()
                            .map(env -> EnvironmentModel.builder()
                                    .name(env.getName())
                                    .build())
                            .toList()
            ).build();
        }
    }

    /**
     * <pre>
     * API Endpoint: Create Environment within Project
     * POST /v1/projects/{projectKey}/environments
     * </pre>
     */
    @POST
    @Path("/{projectKey}/environments")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response createEnvironment(@PathParam("projectKey") String projectKey, EnvironmentModel environmentModel) {
        log.trace("Create Environment for project key `{}`", projectKey);
        // Same explicit project-admin check as the listing, done before the id is generated.
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        // The id is created once here, so in dual mode both stores get the same id for the new
        // environment.
        EnvironmentEntity environment = EnvironmentEntity.builder()
                .id(generateEnvironmentId(projectKey))
                .name(environmentModel.getName())
                .build();

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            // The V2 result is discarded; the reply is built from the request name alone.
            environmentsServiceV2.createEnvironment(projectKey, environment);
        } else {
            EnvironmentEntity environmentV1 = environmentsServiceV1.createEnvironment(projectKey, environment);
            EnvironmentEntity environmentV2 = environmentsServiceV2.createEnvironment(projectKey, environment);
            // The V1 result gets the project key set before comparison, so the comparator sees the
            // key on the V1 entity.
            environmentV1.setProjectKey(projectKey);
            comparator.compareEnvironments(environmentV1, environmentV2);
        }

        // The 201 body echoes the requested name, not a stored entity.
        return Response.status(Response.Status.CREATED)
                .entity(EnvironmentModel.builder()
                        .name(environmentModel.getName())
                        .build())
                .build();
    }

    // Global environments get the "jaenvg" prefix, project environments "jaenvp"
    private String generateEnvironmentId(String projectKey) {
        // Unlike most checks in this class, this one is case-sensitive: "default" or a blank key
        // gets the global prefix, while "Default" gets the project prefix. The lowercase ULID
        // makes each id unique.
        if (isBlank(projectKey) || "default".equals(projectKey)) {
            return String.format("%s-%s", "jaenvg", ULID.random().toLowerCase());
        } else {
            return String.format("%s-%s", "jaenvp", ULID.random().toLowerCase());
        }
    }

    /**
     * <pre>
     * API Endpoint: Delete Environment from Project
     * DELETE /v1/projects/{projectKey}/environments/{environmentName}
     * </pre>
     */
    @DELETE
    @Path("/{projectKey}/environments/{environmentName}")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response deleteProjectEnvironment(@PathParam("projectKey") String projectKey, @PathParam("environmentName") String environmentName) {
        log.trace("Delete Environment for project key `{}`", projectKey);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        // Only the name is set, so the stores must locate the environment by name within the
        // project.
        EnvironmentEntity environmentEntity = EnvironmentEntity.builder().name(environmentName).build();

        if (!projectV2EnabledEntitiesUtils.isV2Only()) {
            try {
                // A V1 not-found is logged at debug level so the V2 delete still runs; other V1
                // exceptions end the request.
                environmentsServiceV1.deleteEnvironment(projectKey, environmentEntity);
            } catch (NotFoundException e) {
                log.debug("Failed to delete environment '{}' from V1: {}", environmentName, e.getMessage());
            }
        }

        environmentsServiceV2.deleteEnvironment(projectKey, environmentEntity);
        return Response.noContent().build();
    }

    /**
     * <pre>
     * API Endpoint: Rename Environment from Project
     * POST /v1/projects/{projectKey}/environments/{environmentName}/rename
     * </pre>
     */
    @POST
    @Path("/{projectKey}/environments/{environmentName}/rename")
    @Consumes("application/json; charset=UTF-8")
    @Produces("application/json; charset=UTF-8")
    public Response renameEnvironment(@PathParam("projectKey") String projectKey, @PathParam("environmentName") String environmentName, RenameEnvironmentModel renameEnvironmentModel) {
        log.trace("Update Environment name current:{} to {} for project key `{}`", environmentName, renameEnvironmentModel.getNewName(), projectKey);
        projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);

        if (projectV2EnabledEntitiesUtils.isV2Only()) {
            // The new name comes from the body, the old name from the path; the reply echoes the
            // new name in both modes.
            environmentsServiceV2.renameEnvironment(projectKey, environmentName, renameEnvironmentModel.getNewName());
        } else {
            EnvironmentEntity environmentV1 = environmentsServiceV1.renameEnvironment(projectKey, environmentName, renameEnvironmentModel.getNewName());
            EnvironmentEntity environmentV2 = environmentsServiceV2.renameEnvironment(projectKey, environmentName, renameEnvironmentModel.getNewName());
            // The renamed V1 and V2 entities are compared; neither is used for the response.
            comparator.compareEnvironments(environmentV1, environmentV2);
        }

        return Response.ok()
                .entity(EnvironmentModel.builder().name(renameEnvironmentModel.getNewName()).build())
                .build();
    }

    /**
     * Upsert user membership on V2 only and return the single resulting membership.
     */
    private ProjectMembership upsertUserV2(String projectKey, Map<String, ProjectMembership> membershipMap) {
        // The input map has one entry. Guava's getOnlyElement throws if the store returns zero or
        // more than one membership.
        Map<String, ProjectMembership> projectUsersV2 = serviceV2.upsertProjectUsers(projectKey, membershipMap);
        return Iterables.getOnlyElement(projectUsersV2.values());
    }

    /**
     * Upsert user membership on both V1 & V2, compare the results and return the V1 membership.
     */
    private ProjectMembership upsertUsersAndCompare(String projectKey, Map<String, ProjectMembership> membershipMap) {
        // V1 is written before V2 and both full maps go to the comparator. The returned single
        // membership comes from V1.
        Map<String, ProjectMembership> projectUsersV1 = serviceV1.upsertProjectUsers(projectKey, membershipMap);
        Map<String, ProjectMembership> projectUsersV2 = serviceV2.upsertProjectUsers(projectKey, membershipMap);
        membersMigrationComparator.compareMembers(projectUsersV1, projectUsersV2);
        return Iterables.getOnlyElement(projectUsersV1.values());
    }


    /**
     * Upsert group membership on V2 only and return the single resulting membership.
     */
    private ProjectMembership upsertGroupV2(String projectKey, Map<String, ProjectMembership> membershipMap) {
        // Group variant of upsertUserV2, with the same one-entry expectation on the returned map.
        Map<String, ProjectMembership> projectUsersV2 = serviceV2.upsertProjectGroups(projectKey, membershipMap);
        return Iterables.getOnlyElement(projectUsersV2.values());
    }

    /**
     * Upsert group membership on both V1 & V2, compare the results and return the V1 membership.
     */
    private ProjectMembership upsertGroupsAndCompare(String projectKey, Map<String, ProjectMembership> membershipMap) {
        // Same order as for users: V1 write, V2 write, comparison, then the single V1 membership
        // is returned.
        Map<String, ProjectMembership> projectGroupsV1 = serviceV1.upsertProjectGroups(projectKey, membershipMap);
        Map<String, ProjectMembership> projectGroupsV2 = serviceV2.upsertProjectGroups(projectKey, membershipMap);
        membersMigrationComparator.compareMembers(projectGroupsV1, projectGroupsV2);
        return Iterables.getOnlyElement(projectGroupsV1.values());
    }

    private void validateMembershipPayload(ProjectMembershipData projectMembershipData) {
        // Only nulls are refused: an empty roles list passes and is sent to the stores as is.
        if (projectMembershipData == null) {
            throw new IllegalArgumentException("Invalid empty payload");
        }
        if (projectMembershipData.getRoles() == null) {
            throw new IllegalArgumentException("Invalid payload, `roles` is missing");
        }
    }

    private void assertNotCustomProjectOnEdgeNode(String projectKey) {
        // isEdge is checked first, so off an edge node every key passes. On an edge node only the
        // exact, case-sensitive "default" passes, and anything else raises NotAllowedException.
        if (licenseService.isEdge() && !projectKey.equals("default")) {
            throw new NotAllowedException("Project modifications are not allowed on Artifactory edge nodes",
                    HttpMethod.GET, ProjectServiceImpl.EMPTY_STRING_ARRAY);
        }
    }

    public void assertAnonymousUserAllowedInProject(Map<String, ProjectMembership> members) {
        // Reads the live configuration on each call instead of caching the flag.
        boolean allowAnonymousInProject = accessConfiguration.getInternalConfigurationService().getConfiguration().getSecurity().getAllowAnonymousInProjects();
        // Matches only the exact map key "anonymous", so other casings pass through.
        if (!allowAnonymousInProject && members.containsKey("anonymous")) {
            throw new IllegalArgumentException("Anonymous user is not allowed in project");
        }
    }
}
