/*
 * Exposes user administration over JAX-RS: single-user lookup, paged listing, create, edit,
 * delete, unlock, password expiry and change, group membership, external-status checks and realm
 * migration. Each handler runs its authorization assertion first. Most then check that the license
 * allows the public API and validate the username. The handler then calls the users service and,
 * for create and edit, the project services, permission helper and webhook flag. Finally it turns
 * the result into a response through the spec mapper. The resources-manager flag is read from only
 * the project service chosen by the users-v2 switch, but create and edit write it to both the v1
 * and v2 project services.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.rest.user.v2.ChangePasswordRequest;
import org.jalrenor.access.rest.user.v2.CreateUserRequest;
import org.jalrenor.access.rest.user.v2.UserRecordResponse;
import org.jalrenor.access.rest.user.v2.UsersListResponse;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.resource.ui.PermissionsHelper;
import org.jalrenor.access.server.security.policy.PasswordExpiryLockingPolicy;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.ExternalUserService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.projects.ProjectResourceV2Service;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.user.EditUserRequest;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.access.server.service.user.UpdateUserGroupsRequest;
import org.jalrenor.access.server.service.user.UpdateUserGroupsResponse;
import org.jalrenor.access.server.service.user.UserExternalStatus;
import org.jalrenor.access.server.service.user.UserExternalStatusResponse;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.service.user.UsersServiceImpl;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.validator.UserValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * RESTful resource for endpoints under /v2/users.
 *
 */
@Component
@Path("/v2/users")
public class UsersResourceV2 {
    private static final Logger log = LoggerFactory.getLogger(UsersResourceV2.class);
    /**
     * Kept as a String because the JAX-RS default-value annotation on getAllUsers takes a string
     * constant, which the runtime converts to the long limit parameter.
     */
    public static final String DEFAULT_LIMIT = "1000";
    private final UsersService usersService;
    private final UserV2SpecMapper userV2SpecMapper;
    private final AuthorizationService authorizationService;
    private final GroupsService groupsService;
    private final LegacyLicenseService licenseService;
    private final ExternalUserService externalUserService;
    private final ProjectResourceV2Service projectResourceV2Service;
    private final ProjectService projectServiceV1;
    private final ProjectServiceV2Impl projectServiceV2;
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;
    private final PermissionsHelper permissionsHelper;
    private final PasswordExpiryLockingPolicy passwordExpiryLockingPolicy;

    /**
     * Constructor injection; every collaborator is stored in a final field and never reassigned,
     * so the resource holds no per-request state.
     */
    @Autowired
    public UsersResourceV2(
            UsersService usersService,
            UserV2SpecMapper userV2SpecMapper,
            AuthorizationService authorizationService,
            GroupsService groupsService,
            LegacyLicenseService licenseService,
            ExternalUserService externalUserService,
            ProjectResourceV2Service projectResourceV2,
            ProjectService projectServiceV1,
            ProjectServiceV2Impl projectServiceV2,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils,
            PermissionsHelper permissionsHelper,
            PasswordExpiryLockingPolicy passwordExpiryLockingPolicy
    ) {
        this.usersService = usersService;
        this.userV2SpecMapper = userV2SpecMapper;
        this.authorizationService = authorizationService;
        this.groupsService = groupsService;
        this.licenseService = licenseService;
        this.externalUserService = externalUserService;
        this.projectResourceV2Service = projectResourceV2;
        this.projectServiceV1 = projectServiceV1;
        this.projectServiceV2 = projectServiceV2;
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
        this.permissionsHelper = permissionsHelper;
        this.passwordExpiryLockingPolicy = passwordExpiryLockingPolicy;
    }

    /**
     * getUser operation
     */
    @GET
    @Path("{username}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getUser(@PathParam("username") String username) {
        // Authorization runs before anything else, so a non-admin caller is rejected before
        // logging, the license check or any lookup.
        authorizationService.assertAdmin();
        log.debug("getUser request with username {}", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);
        User foundUser = usersService.findByUsername(username);
        // Each derived flag is computed separately and handed to the mapper, because the stored
        // User does not carry them directly.
        boolean effectiveAdmin = usersService.isEffectiveAdminUser(foundUser);
        // Reads the resources-manager status from whichever project service the users-v2 switch
        // selects, as decided in getEnabledServiceForUsers.
        boolean projectAdmin = isUserProjectAdmin(username);
        // Group names are collected once and shared by the webhook and platform-auditor checks
        // below, which both take the username together with these names.
        List<String> groupNames = foundUser.getGroups().stream().map(UserGroup::getName).toList();
        boolean manageWebhook = usersService.hasManageWebhookPermission(foundUser.getUsername(), groupNames);
        boolean platformAuditor = permissionsHelper.isPlatformAuditor(foundUser.getUsername(), groupNames);
        // The password-expired flag in the response is the locking policy's verdict on the user.
        boolean passwordExpired = isPasswordExpired(foundUser);

        return Response.ok(userV2SpecMapper.toUserResponse(foundUser, effectiveAdmin, projectAdmin, manageWebhook,
                        platformAuditor, passwordExpired), MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    /**
     * This listing carries a permission-scope annotation rather than an explicit assertAdmin call;
     * the limit defaults to DEFAULT_LIMIT when the query omits it.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @AllowedPermissionScope("system:identities:r")
    public Response getAllUsers(@DefaultValue(DEFAULT_LIMIT) @QueryParam("limit") long limit,
                                @QueryParam("descendingOrder") boolean descendingOrder,
                                @QueryParam("username") String username,
                                @QueryParam("status") UserStatus status,
                                @QueryParam("onlyAdmins") boolean onlyAdmins,
                                @QueryParam("cursor") String cursor,
                                @QueryParam("resourceName") String resourceName,
                                @QueryParam("role") String role,
                                @QueryParam("resourceType") String resourceType,
                                @QueryParam("projectKey") String projectKey) {

        log.debug("getAllUsers request. limit = {}, descendingOrder = {}, username = {}, status = {}, onlyAdmins = {}, " +
                        "resourceName = {}, role = {}, resourceType = {}, projectKey = {}, cursor = {}",
                limit, descendingOrder, username, status, onlyAdmins, resourceName, role, resourceType, projectKey, cursor);
        // License API validation, first, so that no answer (not even the empty one below) skips it
        licenseService.assertPublicApiEnabledByLicense();
        // Rejects a non-positive limit, a username over 255 characters and input that fails the
        // XSS validator, before any filter or query is built.
        validateInput(limit, username, resourceName, role, resourceType, projectKey, cursor);
        // Throws if only one or two of resourceName, role and resourceType are given, or if all
        // three are combined with onlyAdmins.
        FindAllUsersFilter filter = createFindAllUsersFilter(onlyAdmins, username, status, resourceName, role, resourceType, projectKey);

        // A null member set means no role filter was requested; an empty set means the role query
        // matched nobody, so an empty list is returned without querying users and without a
        // cursor.
        if (filter.getRepoMembersWithRole() != null && filter.getRepoMembersWithRole().isEmpty()) {
            return Response.ok(UsersListResponse.builder().users(List.of()).build(),
                            MediaType.APPLICATION_JSON + "; charset=UTF-8")
                    .build();
        }
        // Sorting is fixed to USERNAME, so the cursor step below always emits the last username
        // whenever the page is not empty.
        List<User> users = usersService.findUsersAnonymous(UserSort.USERNAME, descendingOrder, filter, cursor, limit);

        List<UserRecordResponse> userRecordResponses = users.stream().map(userV2SpecMapper::toUserRecordResponseModel).toList();
        UsersListResponse.UsersListResponseBuilder builder = UsersListResponse.builder().users(userRecordResponses);
        // For example a page ending with user "zoe" gets cursor "zoe", the value a client can send
        // back as the cursor parameter for the next page.
        addCursorToBuilderIfNeeded(builder, users, UserSort.USERNAME);
        return Response.ok(builder.build(), MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response createUser(CreateUserRequest userRequest) {
        // Admin check, license check, then input checks, all before anything is written, so a
        // rejected request leaves no partial user.
        authorizationService.assertAdmin();
        log.debug("createUser request with username [{}] and email [{}]", userRequest.getUsername(),
                userRequest.getEmail());
        licenseService.assertPublicApiEnabledByLicense();
        // Email is mandatory here; a null, empty or blank value is rejected.
        assertMustProvideEmail(userRequest.getEmail());
        // Validates the password against the internal-password-disabled flag before the user
        // exists.
        UsersServiceImpl.assertValidPasswordChangeRequest(userRequest.getPassword(), userRequest.isInternalPasswordDisabled());
        assertRequestGroupsExists(userRequest.getGroups());
        // Policy manager implies policy viewer, so the viewer flag is forced on before mapping the
        // request to a user spec.
        if (Boolean.TRUE.equals(userRequest.getPolicyManager())) {
            userRequest.setPolicyViewer(true);
        }
        // Platform auditor must be the only role; for example auditor plus manageWebhook set to
        // true is rejected with a bad request before the user is created.
        if (Boolean.TRUE.equals(userRequest.getPlatformAuditor()) && isAnyRoleSelected(userRequest)) {
            throw new BadRequestException("platform auditor role cannot be combined with any other role");
        }
        // The user is created first; the follow-up permission writes below need it to exist and
        // use its stored username.
        User user = usersService.createAnonymous(userV2SpecMapper.toUserSpec(userRequest), true);
        boolean effectiveAdmin = usersService.isEffectiveAdminUser(user);

        // Written to both the v1 and v2 project services whatever the users-v2 switch says, so a
        // later switch change still finds the flag; null leaves both untouched.
        if (userRequest.getResourcesManager() != null) {
            projectServiceV1.setIsAdminOfUserDefaultProject(userRequest.getUsername(),
                    userRequest.getResourcesManager());
            projectServiceV2.setIsAdminOfUserDefaultProject(userRequest.getUsername(),
                    userRequest.getResourcesManager());
        }
        // Null and false both mean no webhook grant, so the service is called only when the flag
        // is explicitly true.
        boolean manageWebhook = Boolean.TRUE.equals(userRequest.getManageWebhook());
        if (manageWebhook) {
            usersService.updateManageWebhook(user.getUsername(), manageWebhook);
        }

        // Grants the platform-auditor permission to the user as a USER principal only when the
        // request asked for it.
        if (Boolean.TRUE.equals(userRequest.getPlatformAuditor())) {
            permissionsHelper.updatePlatformAuditor(user.getUsername(), PermissionPrincipalType.USER, true);
        }
        boolean passwordExpired = isPasswordExpired(user);

        // Answers 201 Created; the resources-manager flag in the body is true only when the
        // request sent true, and a null request value reports false.
        return Response.status(Response.Status.CREATED).entity(userV2SpecMapper.toUserResponse(user, effectiveAdmin,
                        userRequest.getResourcesManager() != null && userRequest.getResourcesManager(),
                        manageWebhook, userRequest.getPlatformAuditor(), passwordExpired))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * editUser operation
     */
    @PATCH
    @Path("{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response editUser(@PathParam("username") String username, EditUserRequest requestModel) {
        // Same guard order as getUser: admin, license, then username validation before the current
        // project-admin state is read.
        authorizationService.assertAdmin();
        log.debug("editUser request with username {}", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);

        // The current resources-manager status is read before the edit so the request can be
        // compared against it.
        boolean projectAdmin = isUserProjectAdmin(username);
        // Marks a change only when the request sends a value that differs from the current one;
        // for example current true and request false gives true, while request null gives false.
        boolean isResourceManagerFlagUpdated = (requestModel.getResourcesManager() != null
                && requestModel.getResourcesManager() != projectAdmin);
        // A null request value is filled with the current status, so the edit call and the
        // response always see a concrete resources-manager value.
        requestModel.setResourcesManager(requestModel.getResourcesManager() != null
                ? requestModel.getResourcesManager() : projectAdmin);
        // The edit happens before the project and permission updates; if it throws, none of the
        // follow-up writes run.
        User user = usersService.edit(username, requestModel);

        // Only a real change touches the project services, and both v1 and v2 are updated to keep
        // them in step.
        if (isResourceManagerFlagUpdated) {
            projectServiceV1.setIsAdminOfUserDefaultProject(username, requestModel.getResourcesManager());
            projectServiceV2.setIsAdminOfUserDefaultProject(username, requestModel.getResourcesManager());
        }
        boolean effectiveAdmin = usersService.isEffectiveAdminUser(user);

        // Null leaves the webhook permission unchanged; true or false is written through.
        if (requestModel.getManageWebhook() != null) {
            usersService.updateManageWebhook(user.getUsername(), requestModel.getManageWebhook());
        }

        // Null leaves the platform-auditor permission unchanged; true grants it and false revokes
        // it.
        if (requestModel.getPlatformAuditor() != null) {
            permissionsHelper.updatePlatformAuditor(user.getUsername(), PermissionPrincipalType.USER,
                    requestModel.getPlatformAuditor());
        }
        // Platform-auditor status is re-read after the update above, using the edited user's
        // groups, so the response reflects the stored state.
        List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
        boolean platformAuditor = permissionsHelper.isPlatformAuditor(username, groupNames);
        boolean passwordExpired = isPasswordExpired(user);

        return Response.status(Response.Status.OK).entity(userV2SpecMapper.toUserResponse(user,
                        effectiveAdmin,
                        requestModel.getResourcesManager(),
                        requestModel.getManageWebhook() != null && requestModel.getManageWebhook(),
                        platformAuditor,
                        passwordExpired))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * deleteUser operation
     */
    @DELETE
    @Path("{username}")
    public Response deleteUser(@PathParam("username") String username) {
        // Deletion answers 204 No Content with no body once the service call returns.
        authorizationService.assertAdmin();
        log.debug("deleteUser request with user: '{}'", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);
        usersService.deleteAnonymous(username);
        return Response.noContent().build();
    }

    /**
     * Unlock locked user
     */

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("{username}/unlock")
    public Response unlockUser(@PathParam("username") String username) {
        // Unlocking needs admin rights and a valid username; it answers 204 No Content.
        authorizationService.assertAdmin();
        log.debug("unlockUser request with username '{}'", username);
        UsersServiceImpl.assertValidUsername(username);
        usersService.unlockUser(username);
        return Response.noContent().build();
    }

    /**
     * Marks one user's password as expired through the users service after the admin, license and
     * username checks, answering 204 No Content.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("{username}/password/expire")
    public Response expireUserPassword(@PathParam("username") String username) {
        authorizationService.assertAdmin();
        log.debug("expireUser request with username '{}'", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);
        usersService.expireUserPassword(username);
        return Response.noContent().build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("{username}/password")
    public Response changePassword(@PathParam("username") String username, ChangePasswordRequest requestModel) {
        // Authorization here asserts an identity token rather than admin rights; the new password
        // is passed as given to the users service.
        authorizationService.assertIdentityToken();
        log.debug("change password request with username '{}'", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);
        usersService.changePassword(username, requestModel.getPassword());
        return Response.noContent().build();
    }

    /**
     * Adds and removes group memberships in one request and returns the user's resulting group
     * names, with cache-control headers taken from RestUtils.
     */
    @PATCH
    @Path("{username}/groups")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response manageGroups(@PathParam("username") String username, UpdateUserGroupsRequest groupsRequest) {
        authorizationService.assertAdmin();
        log.debug("Manage groups request with username '{}'", username);
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);

        // Structural checks on the add and remove lists run before the service sees the request.
        validateUserGroups(groupsRequest);

        Set<String> userGroupsList = usersService.manageGroupsAnonymous(username, groupsRequest);
        UpdateUserGroupsResponse res = UpdateUserGroupsResponse.builder().groups(userGroupsList).build();
        return Response.ok(res, MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .cacheControl(RestUtils.getCacheControl())
                .build();
    }

    /**
     * Reports ACTIVE when the external user service finds the user in the user's own realm,
     * otherwise INACTIVE.
     */
    @GET
    @Path("{username}/external_status")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response checkExternalUserStatus(@PathParam("username") String username) {
        authorizationService.assertAdmin();
        licenseService.assertPublicApiEnabledByLicense();
        UsersServiceImpl.assertValidUsername(username);
        log.debug("checkExternalUserStatus with username {}", username);
        // The user is loaded first because the external existence check needs the realm stored on
        // that user.
        User user = usersService.findByUsername(username);
        boolean exist = externalUserService.exist(user.getRealm(), username);

        UserExternalStatusResponse externalStatusResponse = UserExternalStatusResponse.builder()
                .externalStatus(exist ? UserExternalStatus.ACTIVE.getName() : UserExternalStatus.INACTIVE.getName())
                .build();

        return Response.ok(externalStatusResponse, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * Moves every user in oldRealm to newRealm and reports in plain text how many users the
     * service changed; this endpoint requires service-admin rights.
     */
    @PUT
    @Path("realms/{oldRealm}/update/{newRealm}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response updateRealms(@PathParam("oldRealm") Realm oldRealm, @PathParam("newRealm") Realm newRealm) {
        authorizationService.assertServiceAdmin();
        int updated = usersService.updateRealms(oldRealm, newRealm);
        return Response.ok(updated + " user(s) successfully updated with realm " + newRealm).build();
    }

    /**
     * Bulk operation requiring admin rights; the plain-text reply is returned once the service
     * call completes.
     */
    @POST
    @Path("expire_password_for_all_users")
    @Produces(MediaType.TEXT_PLAIN)
    public Response expirePasswordForAllUsers() {
        authorizationService.assertAdmin();
        log.debug("Expiring passwords for all users");
        usersService.expireAllUsersPasswords();
        return Response.ok("All users credentials were successfully expired").build();
    }

    /**
     * Bulk counterpart of the call above, delegating to the service's revalidation of all users'
     * passwords.
     */
    @POST
    @Path("unexpire_password_for_all_users")
    @Produces(MediaType.TEXT_PLAIN)
    public Response unexpirePasswordForAllUsers() {
        authorizationService.assertAdmin();
        log.debug("Unexpiring passwords for all users");
        usersService.revalidateUsersPasswords();
        return Response.ok("All users credentials were successfully unexpired").build();
    }

    /**
     * Helper methods
     */

    private void validateUserGroups(UpdateUserGroupsRequest groupsRequest) {
        // A request with nothing to add and nothing to remove is rejected as invalid input.
        if (groupsRequest.getAdd().isEmpty() && groupsRequest.getRemove().isEmpty()) {
            throw new IllegalArgumentException("invalid input, add list and remove lists are empty");
        }
        // A group named in both lists is rejected; for example add [a, b] with remove [b] fails
        // because b overlaps.
        if (CollectionUtils.containsAny(groupsRequest.getAdd(), groupsRequest.getRemove())) {
            throw new IllegalArgumentException("invalid input, same group name in both add and remove lists");
        }
    }

    /**
     * Rejects null, empty or whitespace-only email with the given message.
     */
    private void assertMustProvideEmail(String email) {
        ArgUtils.requireNonBlank(email, "invalid input, email cannot be empty");
    }

    /**
     * The set is copied into a list because allExist takes a list; a single unknown group fails
     * the whole request with a bad request.
     */
    private void assertRequestGroupsExists(Set<String> groups) {
        if (!groupsService.allExist(new ArrayList<>(groups))) {
            throw new BadRequestException("One or more of the groups in the request was not found");
        }
    }

    /**
     * Leaves the cursor unset on an empty page, which tells the client no further page is offered.
     */
    private void addCursorToBuilderIfNeeded(UsersListResponse.UsersListResponseBuilder builder, List<User> users, UserSort sortByColumn) {
        if (users.isEmpty()) {
            return;
        }
        // Only a username sort yields a cursor, taken from the last user of the page; a null sort
        // is treated as a username sort.
        if (sortByColumn == null || sortByColumn.equals(UserSort.USERNAME)) {
            builder.cursor(users.get(users.size() - 1).getUsername());
        }

    }

    /**
     * Static checks on raw query values; resourceName is validated under the label repoName.
     */
    private static void validateInput(long limit, String username, String repoName, String role, String resourceType, String projectKey, String cursor) {
        // The limit must be greater than zero, so both 0 and negative values are rejected.
        ArgUtils.requirePositive(limit, "limit must be positive");
        ArgUtils.requireMaxLength(username, 255, "username must be less than 255 characters");
        UserValidator.validateXSS(username, "username");
        UserValidator.validateXSS(cursor, "cursor");
        UserValidator.validateXSS(repoName, "repoName");
        UserValidator.validateXSS(role, "role");
        UserValidator.validateXSS(resourceType, "resourceType");
        UserValidator.validateXSS(projectKey, "projectKey");
    }

    /**
     * Builds the listing filter; a resource-role member set is attached only when the role query
     * is complete.
     */
    private FindAllUsersFilter createFindAllUsersFilter(boolean onlyAdmins, String username, UserStatus status, String resourceName, String role, String resourceType, String projectKey) {
        // When the role query is complete, the matching user ids come from the project resource
        // service and become the filter's member set.
        if (validateGetUserByRoleForResource(onlyAdmins, resourceName, role, resourceType)) {
            Set<Long> userIds = projectResourceV2Service.getRepoUsersWithRole(resourceName, role, resourceType, projectKey);
            return FindAllUsersFilter.builder().onlyAdmin(onlyAdmins).nameOrEmailPattern(username).status(status).repoMembersWithRole(userIds).build();
        }
        return FindAllUsersFilter.builder().onlyAdmin(onlyAdmins).nameOrEmailPattern(username).status(status).build();
    }

    /**
     * Returns whether all three role-query parameters are present, and throws for the mixed cases.
     */
    private boolean validateGetUserByRoleForResource(boolean onlyAdmins, String resourceName, String role, String resourceType) {
        int nonBlankCount = 0;

        // Each parameter counts only when it is not blank, so whitespace-only values count as
        // absent.
        if (StringUtils.isNotBlank(resourceName)) nonBlankCount++;
        if (StringUtils.isNotBlank(role)) nonBlankCount++;
        if (StringUtils.isNotBlank(resourceType)) nonBlankCount++;

        // Check if some but not all are set
        if (nonBlankCount > 0 && nonBlankCount < 3) {
            log.warn("Query by role for resource requires all three parameters: resourceName, role and resourceType. Received: resourceName={}, role={}, resourceType={}", resourceName, role, resourceType);
            throw new IllegalArgumentException("Query by role for resource requires all three parameters: resourceName, role and resourceType.");
        }

        // A full role query cannot be combined with onlyAdmins.
        if (onlyAdmins && (nonBlankCount == 3)) {
            throw new BadRequestException("Cannot use onlyAdmins parameter when resourceName, resourceType, and role are set.");
        }

        // True only when the count is exactly 3; a count of 0 returns false and means no role
        // filter.
        return nonBlankCount == 3;
    }

    /**
     * Delegates to the password-expiry locking policy, so expired here means locked by that
     * policy.
     */
    private boolean isPasswordExpired(User user) {
        return passwordExpiryLockingPolicy.isLocked(user);
    }

    /**
     * Asks the selected project service whether the user administers the project keyed "default".
     */
    private boolean isUserProjectAdmin(String username) {
        return getEnabledServiceForUsers().isUserProjectAdmin("default", username, false);
    }


    /**
     * When the users-v2 switch is on, the v2 service is returned, otherwise the v1 service; only
     * reads go through this choice.
     */
    private ProjectService getEnabledServiceForUsers() {
        if (projectV2EnabledEntitiesUtils.isUsersV2Enabled()) {
            return projectServiceV2;
        }
        return projectServiceV1;
    }

    /**
     * The admin flag is a primitive boolean, while the other roles are Boolean values where null
     * counts as not selected.
     */
    private boolean isAnyRoleSelected(CreateUserRequest userRequest) {
        return userRequest.isAdmin()
                || Boolean.TRUE.equals(userRequest.getPolicyManager())
                || Boolean.TRUE.equals(userRequest.getPolicyViewer())
                || Boolean.TRUE.equals(userRequest.getWatchManager())
                || Boolean.TRUE.equals(userRequest.getReportsManager())
                || Boolean.TRUE.equals(userRequest.getResourcesManager())
                || Boolean.TRUE.equals(userRequest.getManageWebhook());
    }


}
