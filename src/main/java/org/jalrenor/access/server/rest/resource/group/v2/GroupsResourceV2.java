/*
 * Serves the v2 REST endpoints for groups: fetch, delete, create, list, update, change members and
 * move groups between realms. Most endpoints check admin rights and then the license before
 * calling any service; the list endpoint relies on a declared permission scope, and the realm
 * endpoint checks service-admin rights only. A group view is built from the stored group, its
 * members from the users service, a project-admin flag read from whichever project service the
 * groups-v2 toggle selects, and a webhook flag derived from an internal permission. Create and
 * update write the default-project admin flag to both project services and change the webhook
 * permission only when its state differs. Listing can be narrowed to group ids found by a
 * role-for-resource query, and returns an empty list early when that query finds nothing.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PATCH;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.rest.group.v2.GetGroupsResponse;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.group.UpdateGroupMembersRequest;
import org.jalrenor.access.server.service.group.UpdateGroupMembersResponse;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.permission.v2.PermissionsService;
import org.jalrenor.access.server.service.projects.ProjectResourceV2Service;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.utils.ServerUtils;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.validator.UserValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring builds this resource through the constructor, so every collaborator is supplied once and
 * held in a final field.
 */
@Component
@Path("/v2/groups")
public class GroupsResourceV2 {
    private static final Logger log = LoggerFactory.getLogger(GroupsResourceV2.class);
    private static final String DEFAULT_GROUPS_LIST_LIMIT = "1000";
    private static final String APPLICATION_JSON_UTF8 = "application/json; charset=UTF-8";
    private final GroupsService groupsService;
    private final UsersService usersService;
    private final GroupV2Converter groupConverter;
    private final AuthorizationService authorizationService;
    private final GroupsModelMapper groupsModelMapper;
    private final LegacyLicenseService licenseService;
    private final ProjectResourceV2Service projectResourceV2Service;
    /**
     * Both project services are held because writes go to both of them, while reads go through
     * getEnabledServiceForGroups, which picks one.
     */
    private final ProjectService projectServiceV1;
    private final ProjectServiceV2Impl projectServiceV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;
    private final PermissionsService permissionsService;

    /**
     * Applied here only to the groupName filter of the list endpoint, not to the names of created
     * groups.
     */
    private static final int MAX_GROUP_NAME_SIZE = 64;
    private static final int MAX_GROUP_DESCRIPTION_SIZE = 1024;
    private static final int MAX_GROUP_EXTERNAL_ID_SIZE = 64;

    public GroupsResourceV2(GroupsService groupsService, UsersService usersService,
                            GroupV2Converter groupConverter, AuthorizationService authorizationService,
                            GroupsModelMapper groupsModelMapper, LegacyLicenseService licenseService,
                            ProjectResourceV2Service projectResourceV2Service, ProjectService projectServiceV1,
                            ProjectServiceV2Impl projectServiceV2, ProjectV2EnabledEntitiesUtils enabledEntities,
                            PermissionsService permissionsService) {
        this.groupsService = groupsService;
        this.usersService = usersService;
        this.groupConverter = groupConverter;
        this.authorizationService = authorizationService;
        this.groupsModelMapper = groupsModelMapper;
        this.licenseService = licenseService;
        this.projectResourceV2Service = projectResourceV2Service;
        this.projectServiceV1 = projectServiceV1;
        this.projectServiceV2 = projectServiceV2;
        this.enabledEntities = enabledEntities;
        this.permissionsService = permissionsService;
    }

    /**
     * Returns a group
     *
     * @param groupName The group name to get
     * @return Response The group details
     */
    @GET
    @Path("{name}")
    @Produces(APPLICATION_JSON_UTF8)
    public Response findGroupByName(@PathParam("name") String groupName) {
        log.debug("findGroupByName request with name {}", groupName);
        // The admin check runs before the license check; either one failing throws before any
        // group lookup.
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();

        Group group = groupsService.findByNameAnonymous(groupName);
        Set<String> members = usersService.findUsersByGroupAnonymous(group);

        // The webhook flag uses the stored group's name, while the project-admin flag below uses
        // the path value as given.
        boolean manageWebhook = hasManageWebhook(List.of(group.getName()));

        return Response.ok(groupsModelMapper.toGroupModel(
                group,
                members,
                isGroupProjectAdmin(groupName),
                manageWebhook),
                APPLICATION_JSON_UTF8).build();
    }

    /**
     * Deletes a group
     *
     * @param groupName The group name to delete
     * @return Response 204 No Content
     */
    @DELETE
    @Path("{name}")
    public Response deleteGroup(@PathParam("name") String groupName) {
        log.debug("delete request with name {}", groupName);
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();

        // The lookup, missing-group handling and member cleanup are left to the groups service.
        groupsService.deleteAnonymous(groupName);
        // Returns 204 with the shared cache-control headers from RestUtils.
        return Response.noContent().cacheControl(RestUtils.getCacheControl()).build();
    }

    /**
     * Creates a group
     *
     * @param group The group to create
     * @return Response The created group
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(APPLICATION_JSON_UTF8)
    public Response createGroup(CreateGroupRequest group) {
        log.debug("createGroup request with name {}", group.getName());
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();

        // The description is checked before any write, so an overlong text fails with nothing
        // created.
        validateGroupDescriptionInput(group.getDescription());

        // A policy manager is always a viewer too; the flag is set on the request before mapping
        // so the spec carries both.
        if (group.isPolicyManager()) {
            group.setPolicyViewer(true);
        }

        GroupSpec groupSpec = groupsModelMapper.toGroupSpec(group);
        ServerUtils.assertNewGroupSpec(groupSpec);

        // Members are sent with the spec so the group and its members are created in one service
        // call.
        Group createdGroup = groupsService.createGroupWithUsers(groupSpec, group.getMembers());

        // The default-project admin flag is written to both project services after creation, so
        // reads stay consistent whichever service the toggle selects.
        projectServiceV1.setIsAdminOfGroupDefaultProject(group.getName(), group.isManageResources());
        projectServiceV2.setIsAdminOfGroupDefaultProject(group.getName(), group.isManageResources());
        // The webhook permission is granted only on request; a false flag leaves the new group
        // without it.
        if (group.isManageWebhook()) {
            updateManageWebhook(createdGroup.getName(), true);
        }

        // The 201 body echoes the request's members and flags instead of reading the state back
        // from storage.
        return Response.status(Response.Status.CREATED)
                .entity(groupsModelMapper.toGroupModel(
                        createdGroup,
                        group.getMembers(),
                        group.isManageResources(),
                        group.isManageWebhook()))
                .type(APPLICATION_JSON_UTF8).build();
    }

    /**
     * Returns groups in the system, optionally filtered by name and by role for a resource
     *
     * @param limit          The max amount of groups to return, default 1000
     * @param descendingOrder Whether the groups are sorted in descending order
     * @param groupNameParam The group name to filter by
     * @param cursor         The cursor to filter by
     * @return Response The list of groups
     */
    @GET
    @Produces(APPLICATION_JSON_UTF8)
    @AllowedPermissionScope("system:identities:r")
    public Response getGroups(@DefaultValue(DEFAULT_GROUPS_LIST_LIMIT) @QueryParam("limit") int limit,
                              @QueryParam("descendingOrder") boolean descendingOrder,
                              @QueryParam("groupName") String groupNameParam,
                              @QueryParam("resourceName") String resourceName,
                              @QueryParam("role") String role,
                              @QueryParam("resourceType") String resourceType,
                              @QueryParam("projectKey") String projectKey,
                              @QueryParam("cursor") String cursor) {
        log.debug(
                "findGroups request. limit = {}, descendingOrder = {}, groupName = {}, " +
                        "resourceName = {}, role = {}, resourceType = {}, projectKey = {}, cursor = {}",
                limit, descendingOrder, groupNameParam, resourceName, role, resourceType, projectKey, cursor);
        // No admin assertion here; access is declared through the system:identities:r scope
        // annotation, and only the license is checked in code.
        licenseService.assertPublicApiEnabledByLicense();

        // Stays empty unless a role-for-resource query runs; if that query finds no ids, the
        // method returns early, so the call below never receives an empty result from it.
        Set<Long> groupsIds = Collections.emptySet();
        // Arguments are validated before the role query, so a bad limit or a rejected value fails
        // before any lookup.
        assertGetGroupsArguments(limit, groupNameParam, resourceName, role, resourceType, projectKey, cursor);
        // Throws when only one or two of resourceName, role and resourceType are given; projectKey
        // is not part of this all-or-nothing check.
        if (isQueryByRoleForResource(resourceName, role, resourceType)) {
            groupsIds = projectResourceV2Service.getRepoGroupsWithRole(resourceName, role, resourceType, projectKey);
            if (groupsIds.isEmpty()) {
                log.debug("No groups found for resourceName: {}, role: {}, resourceType: {}, projectKey: {}",
                        resourceName, role, resourceType, projectKey);
                // The early empty response has no cursor, because there is nothing further to page
                // through.
                return Response.ok(GetGroupsResponse.builder().groups(Collections.emptyList()).build(),
                        APPLICATION_JSON_UTF8).cacheControl(RestUtils.getCacheControl()).build();
            }
        }
        GroupsWithPermissions groups = groupsService
                .findByNamePatterAnonymous(groupNameParam, descendingOrder, cursor, limit, false, groupsIds);
        return buildGroupsResponse(groups);
    }


    /**
     * Update a group based on the given spec.
     *
     * @param groupName Group name.
     * @param group     Update request.
     * @return Updated group.
     */
    @PATCH
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(APPLICATION_JSON_UTF8)
    public Response updateGroup(@PathParam("name") String groupName, UpdateGroupRequest group) {
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();

        // The external id is length-checked before any lookup; a null id passes through to the
        // converter.
        ArgUtils.requireMaxLength(group.getExternalId(), MAX_GROUP_EXTERNAL_ID_SIZE,
                "External ID must be less than " + MAX_GROUP_EXTERNAL_ID_SIZE + " characters");
        validateGroupDescriptionInput(group.getDescription());
        log.debug("updateGroup request with name {} and data {}", groupName, group);

        Group original = groupsService.findByNameAnonymous(groupName);
        // The policy-manager flag is tri-state: true forces viewer; null falls back to the stored
        // policy_manager custom-data property, defaulting to "false". For example, null in the
        // request with "true" stored still sets viewer, while an explicit false leaves viewer as
        // requested.
        if (Boolean.TRUE.equals(group.getPolicyManager()) ||
                (group.getPolicyManager() == null &&
                        Boolean.parseBoolean(original.getCustomData().toMapOfStrings().getOrDefault(
                                UsersUtil.BuiltInUserProperty.policy_manager.name(), "false")))) {
            group.setPolicyViewer(true);
        }
        // The converter merges the request into the original group, so the replacement spec also
        // carries fields the request omits.
        Group replaced = groupsService.replaceGroupAnonymous(groupConverter.toGroupSpec(group, original));


        // A null flag leaves default-project admin rights untouched; otherwise both project
        // services are updated, as in createGroup.
        if (group.getManageResources() != null) {
            projectServiceV1.setIsAdminOfGroupDefaultProject(groupName, group.getManageResources());
            projectServiceV2.setIsAdminOfGroupDefaultProject(groupName, group.getManageResources());
        }
        // A null flag leaves the webhook permission as it is; updateManageWebhook skips the write
        // when the state already matches.
        if (group.getManageWebhook() != null) {
            updateManageWebhook(replaced.getName(), group.getManageWebhook());
        }
        // Members are re-read after the replace, so the response reflects stored state rather than
        // the request.
        Set<String> members = usersService.findUsersByGroupAnonymous(replaced);
        // The project-admin flag is looked up by the path name, and the webhook flag by the
        // replaced group's name.
        GroupResponse response = groupsModelMapper.toGroupModel(replaced, members, isGroupProjectAdmin(groupName),
                hasManageWebhook(List.of(replaced.getName())));
        return Response.ok(response, APPLICATION_JSON_UTF8).build();
    }

    /**
     * Add and/or Remove users from group
     *
     * @param groupName of the group
     * @param members   list of users to add and list of users to remove from group
     * @return Response updated members in group
     */
    @PATCH
    @Path("{name}/members")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(APPLICATION_JSON_UTF8)
    public Response manageMembers(@PathParam("name") String groupName, UpdateGroupMembersRequest members) {
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();
        log.debug("manageMembers request of group '{}' and members {}", groupName, members);
        // Validation runs before the service call, so a request that adds and removes the same
        // user changes nothing.
        validateGroupManageMembers(members);
        Set<String> groupMembersList = groupsService.manageMembersAnonymous(groupName, members);
        UpdateGroupMembersResponse res = UpdateGroupMembersResponse.builder().members(groupMembersList).build();
        return Response.ok(res, APPLICATION_JSON_UTF8).build();
    }

    /**
     * Update groups with new realm
     *
     * @param oldRealm the realm to replace
     * @param newRealm the realm to set
     * @return a message with the number of updated groups
     */
    @PUT
    @Path("realms/{oldRealm}/update/{newRealm}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateRealms(@PathParam("oldRealm") Realm oldRealm, @PathParam("newRealm") Realm newRealm) {
        // Requires service-admin rights and skips the public-API license check used by the other
        // endpoints.
        authorizationService.assertServiceAdmin();
        int updated = groupsService.updateRealms(oldRealm, newRealm);
        // Returns plain text with the count reported by the service, for example "3 group(s)
        // successfully updated with realm " followed by the new realm.
        return Response.ok(updated + " group(s) successfully updated with realm " + newRealm).build();
    }

    private void validateGroupDescriptionInput(String description) {
        // A null description is allowed; a description of exactly 1024 characters passes, and 1025
        // fails.
        if (description != null && description.length() > MAX_GROUP_DESCRIPTION_SIZE) {
            throw new IllegalArgumentException(
                    "invalid input, group description length cannot be over " + MAX_GROUP_DESCRIPTION_SIZE);
        }
    }

    private void validateGroupManageMembers(UpdateGroupMembersRequest members) {
        // Rejects a request that would neither add nor remove anyone.
        if (members.getAdd().isEmpty() && members.getRemove().isEmpty()) {
            throw new IllegalArgumentException("invalid input, add list and remove lists are empty");
        }
        // Any name found in both lists rejects the whole request; for example, add [a, b] with
        // remove [b] fails because of b.
        if (CollectionUtils.containsAny(members.getAdd(), members.getRemove())) {
            throw new IllegalArgumentException("invalid input, same user name in both add and remove lists");
        }
    }

    private void assertGetGroupsArguments(int limit, String groupNameParam,
                                          String repoName, String role, String resourceType,
                                          String projectKey, String cursor) {
        // A limit of zero or below is rejected before the role query or the listing runs.
        ArgUtils.requirePositive(limit, "limit must be positive");
        ArgUtils.requireMaxLength(groupNameParam, MAX_GROUP_NAME_SIZE,
                "groupName must be less than " + MAX_GROUP_NAME_SIZE + " characters");
        // The free-text filters get an XSS check, while groupName is only length-checked above.
        UserValidator.validateXSS(cursor, "cursor");
        UserValidator.validateXSS(repoName, "repoName");
        UserValidator.validateXSS(role, "role");
        UserValidator.validateXSS(resourceType, "resourceType");
        UserValidator.validateXSS(projectKey, "projectKey");
    }

    private Response buildGroupsResponse(GroupsWithPermissions groupsWithPermissions) {
        List<GroupWithPermissions> groups = groupsWithPermissions.getGroups();

        // Each group is mapped to a record model, and the service's cursor is passed on so the
        // caller can request the next page.
        GetGroupsResponse groupsResponse = GetGroupsResponse.builder().groups(groups.stream()
                        .map(groupsModelMapper::toGroupRecordResponseModel).toList())
                .cursor(groupsWithPermissions.getCursor()).build();
        return Response.ok(groupsResponse, APPLICATION_JSON_UTF8).cacheControl(RestUtils.getCacheControl()).build();
    }


    /**
     * validate the user either tries to query by no value or by all values.
     *
     * @return true if the user tries to query by all values and false if not.
     * @throws IllegalArgumentException if the user tries to query by part of the values.
     */
    private boolean isQueryByRoleForResource(String resourceName, String role, String resourceType) {
        // isNotBlank treats null, empty and whitespace-only values alike as absent, so "  " does
        // not count toward the three.
        int nonBlankCount = 0;
        if (StringUtils.isNotBlank(resourceName)) {
            nonBlankCount++;
        }
        if (StringUtils.isNotBlank(role)) {
            nonBlankCount++;
        }
        if (StringUtils.isNotBlank(resourceType)) {
            nonBlankCount++;
        }
        // check if was in the middle of a request for groups with specific role for resource.
        if (nonBlankCount > 0 && nonBlankCount < 3) {
            // For example, resourceName="repo1", role="" and resourceType="repo" give a count of 2
            // and end up here.
            log.warn("Query by role for resource requires all three parameters: resourceName, role and resourceType. " +
                    "Received: resourceName={}, role={}, resourceType={}", resourceName, role, resourceType);
            throw new IllegalArgumentException("Query by role for resource requires all three parameters: resourceName, role and resourceType.");
        }
        // A count of 0 means a plain listing (false); a count of 3 means a role-for-resource query
        // (true).
        return nonBlankCount == 3;
    }

    private ProjectService getEnabledServiceForGroups() {
        // Only reads go through this choice; the writes in create and update go to both services.
        if (enabledEntities.isGroupsV2Enabled()) {
            return projectServiceV2;
        }
        return projectServiceV1;
    }

    private boolean isGroupProjectAdmin(String groupName) {
        // The project-admin flag always refers to the "default" project.
        return getEnabledServiceForGroups().isGroupProjectAdmin("default", groupName);
    }

    /**
     * Public, and compares the current state first, so repeating a call with the same flag makes
     * no permission change.
     */
    public void updateManageWebhook(String principalName, boolean isManageWebhook) {
        boolean alreadyHasManageWebhook = hasManageWebhook(List.of(principalName));
        if (alreadyHasManageWebhook == isManageWebhook) {
            // no need to update
            return;
        }
        if (isManageWebhook) {
            // Grants all four actions, READ, WRITE, DELETE and EXECUTE, on internal:webhook in the
            // system scope, which is the same set that hasManageWebhook checks for.
            permissionsService.addPermissionActionForInternalPermission(principalName, PermissionPrincipalType.GROUP,
                    "internal:webhook", "system", Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE));
        } else {
            // Removes the group's internal:webhook permission in the system scope, after which
            // hasManageWebhook returns false.
            permissionsService.deletePermissionActionForInternalPermission(principalName, PermissionPrincipalType.GROUP,
                    "internal:webhook", "system");
        }
    }

    private boolean hasManageWebhook(List<String> groupNames) {
        // Asks whether the given groups hold all four webhook actions; the result is the flag
        // reported in group responses and compared in updateManageWebhook.
        return permissionsService.hasInternalPermission("", groupNames, "internal:webhook", "system",
                Set.of(Action.READ, Action.WRITE, Action.DELETE, Action.EXECUTE));
    }
}
