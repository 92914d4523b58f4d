/*
 * Serves the UI's group administration endpoints under /ui/groups: paged listing, admin-group
 * lookup, details, create, replace and bulk delete. Storage and membership go through
 * GroupsService, while the default-project admin flag lives in two project services. Writes update
 * both v1 and v2, and reads ask only the one chosen by getEnabledServiceForGroups, so writing both
 * keeps whichever is read current. The webhook-management permission is kept apart through
 * PermissionsHelper.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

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

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.model.GroupsWithPermissions;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.resource.ui.PermissionsHelper;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsFilterSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.ArgUtils;
import org.springframework.stereotype.Component;

@Component
@Path("/ui/groups")
@RequiredArgsConstructor
@Slf4j
public class UiGroupsResource {
    /**
     * Length caps checked with ArgUtils before a group is created or replaced.
     */
    private static final int MAX_GROUP_NAME_SIZE = 64;
    private static final int MAX_GROUP_EXTERNAL_ID_SIZE = 64;

    private final GroupsService groupsService;
    private final AuthorizationService authorizationService;
    private final UiGroupConverter groupConverter;
    /**
     * Both project services are injected because create and replace write to each of them,
     * whichever one reads use.
     */
    private final ProjectService projectServiceV1;
    private final ProjectServiceV2Impl projectServiceV2;
    private final UsersService usersService;
    private final PermissionsHelper permissionsHelper;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    /**
     * Lists groups one page at a time, following the cursor and limit. An absent descending_order
     * or only_admin arrives as false and an absent limit as 0, because they are primitives.
     * autoJoin and external are boxed, so an absent parameter stays null instead of becoming
     * false.
     */
    @GET
    @Produces("application/json; charset=UTF-8")
    public Response getGroups(
            @QueryParam("filter") String filter,
            @QueryParam("descending_order") boolean descendingOrder,
            @QueryParam("cursor") String cursor,
            @QueryParam("limit") int limit,
            @QueryParam("only_admin") boolean onlyAdmin,
            @QueryParam("auto_join") Boolean autoJoin,
            @QueryParam("external") Boolean external
    ) {
        log.debug("findGroups request, filter={}, descending_order={}, cursor={}, limit={}, only_admin={}, auto_join={}, external = {}",
                filter, descendingOrder, cursor, limit, onlyAdmin, autoJoin, external);

        GroupsFilterSpec groupFilter = GroupsFilterSpec
                .builder()
                .name(filter)
                .autoJoin(autoJoin)
                .external(external)
                .onlyAdmin(onlyAdmin)
                .build();
        // The returned cursor is passed to the client unchanged, so it can ask for the next page.
        GroupsWithPermissions groups = groupsService.findByFilter(groupFilter, descendingOrder, cursor, limit, true);

        return buildGroupsResponse(groups);
    }

    /**
     * Returns only group names, picked by matching custom data whose built-in admin property is
     * the string "true".
     */
    @GET
    @Path("info/admins")
    @Produces("application/json; charset=UTF-8")
    public Response getAdminGroups() {
        log.debug("getAdminGroups request");

        Set<String> groups = groupsService.findGroupsNameByCustomData(Map.of(
                UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true"), true);
        return Response.ok(groups).build();
    }

    /**
     * Builds one response from five lookups: the group, its members, the default-project admin
     * flag, its permissions and the webhook flag.
     */
    @GET
    @Path("{name}")
    @Produces("application/json; charset=UTF-8")
    public Response getGroupDetails(@PathParam("name") String name) {
        log.debug("getGroupDetails request with name [{}]", name);
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        Group group = groupsService.findByNameAnonymous(name);
        List<User> users = usersService.findUsersByGroupNameAnonymous(name);
        // Reads the flag only from the service picked by getEnabledServiceForGroups, for the
        // project key "default".
        boolean projectAdmin = getEnabledServiceForGroups().isGroupProjectAdmin("default", name);
        // Asks for permissions with an empty user list and the single group name, so only this
        // group's permissions are fetched.
        Map<String, Set<PermissionResponse>> permissionsModel = permissionsHelper.fetchAndConvertToPermissionResponse(List.of(), List.of(name));
        boolean manageWebhook = permissionsHelper.hasManageWebhook("", List.of(group.getName()));
        GetGroupDetailsResponse response = groupConverter.toGetGroupDetailsResponse(group, users, permissionsModel, projectAdmin, manageWebhook);

        return Response.ok(response, "application/json; charset=UTF-8").cacheControl(RestUtils.getCacheControl()).build();
    }

    /**
     * Checks lengths, creates the group with its initial members, then sets project-admin and
     * webhook state. Each of these follow-up writes is a separate call made after the group
     * exists.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    public Response createGroup(CreateGroupRequest groupRequestModel) {

        ArgUtils.requireMaxLength(groupRequestModel.getGroupName(), MAX_GROUP_NAME_SIZE, "Name must be less than 64 characters");
        ArgUtils.requireMaxLength(groupRequestModel.getExternalId(), MAX_GROUP_EXTERNAL_ID_SIZE, "External ID must be less than 64 characters");

        log.debug("createGroup request with groupName [{}]", groupRequestModel.getGroupName());
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        Group group = groupsService.createGroupWithUsers(
                groupConverter.toGroupSpec(groupRequestModel), groupRequestModel.getUsersInGroup());
        // The same manageResources value goes to v1 and v2, so both services agree whichever one
        // getEnabledServiceForGroups later returns.
        projectServiceV1.setIsAdminOfGroupDefaultProject(groupRequestModel.getGroupName(), groupRequestModel.isManageResources());
        projectServiceV2.setIsAdminOfGroupDefaultProject(groupRequestModel.getGroupName(), groupRequestModel.isManageResources());
        // Boolean.TRUE.equals treats both null and false as "do nothing", so a new group gets the
        // webhook permission only when it is explicitly true.
        if (Boolean.TRUE.equals(groupRequestModel.getManageWebhook())) {
            permissionsHelper.updateManageWebhook(group.getName(), PermissionPrincipalType.GROUP, true);
        }
        // Replies 201 with a message model in the body, not the created group.
        return Response.status(Response.Status.CREATED).entity(MessageModel.builder()
                .message("Successfully created group: '" + group.getName() + "'").code("OK").build())
                .type("application/json; charset=UTF-8")
                .build();
    }

    /**
     * Replaces a group by the name in the path. The request body carries no name, so only the
     * external ID needs a length check.
     */
    @PUT
    @Path("{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response replaceGroup(@PathParam("name") String name, UpdateGroupRequest groupRequest) {
        log.debug("updateGroup request with name {}", name);

        authorizationService.assertImpersonationAdminOrServiceAdmin();
        ArgUtils.requireMaxLength(groupRequest.getExternalId(), MAX_GROUP_EXTERNAL_ID_SIZE, "External ID must be less than 64 characters");

        // The stored group is loaded first so the converter can combine it with the request into
        // the replacement spec.
        Group group = groupsService.findByNameAnonymous(name);
        GroupSpec groupSpec = groupConverter.toGroupSpec(name, groupRequest, group);
        groupsService.replaceWithMembers(groupSpec, groupRequest.getUsersInGroup());
        projectServiceV1.setIsAdminOfGroupDefaultProject(name, groupRequest.isManageResources());
        projectServiceV2.setIsAdminOfGroupDefaultProject(name, groupRequest.isManageResources());
        // Unlike createGroup, an explicit false is passed through here, and null leaves the
        // webhook permission as it is.
        if (groupRequest.getManageWebhook() != null) {
            permissionsHelper.updateManageWebhook(group.getName(), PermissionPrincipalType.GROUP, groupRequest.getManageWebhook());
        }

        return Response.ok(MessageModel.builder().message("Successfully updated group: '" + name + "'").code("OK")
                .build())
                .type("application/json; charset=UTF-8")
                .build();
    }

    /**
     * Bulk delete: the group names come in the request body, not the path, and all are passed to
     * one service call.
     */
    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteGroups(DeleteGroupsRequest request) {
        log.debug("deleteGroups request with data {}", request);
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        groupsService.delete(request.getGroupNames());
        return Response.ok().build();
    }

    /**
     * Copies the paging cursor and maps each group to a UI entity, keeping the service's order.
     */
    private Response buildGroupsResponse(GroupsWithPermissions groupsWithPermissions) {
        List<GroupWithPermissions> groups = groupsWithPermissions.getGroups();
        GetGroupsResponse groupsResponse = GetGroupsResponse.builder()
                .cursor(groupsWithPermissions.getCursor())
                .groups(groups.stream()
                        .map(this::toGroupUiResponse)
                        .toList())
                .build();
        return Response.ok(groupsResponse, "application/json; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    /**
     * Copies name, flags and the precomputed permissions as they are.
     */
    private GetGroupsEntityResponse toGroupUiResponse(GroupWithPermissions group) {
        return GetGroupsEntityResponse.builder()
                .name(group.getName())
                .autoJoin(group.isAutoJoin())
                .adminPrivileges(group.isAdminPrivileges())
                .external(group.isExternal())
                .permissions(group.getPermissions())
                .build();
    }

    /**
     * Picks the project service for group reads. With groups v2 enabled, getGroupDetails asks
     * projectServiceV2; otherwise it asks projectServiceV1.
     */
    private ProjectService getEnabledServiceForGroups() {
        if (enabledEntities.isGroupsV2Enabled()) {
            return projectServiceV2;
        }
        return projectServiceV1;
    }

}
