/*
 * Serves the administration UI's user-management REST endpoints under /ui/users. They create,
 * invite, reinvite, update, delete and look up users, list them page by page, unlock them and
 * expire or restore their passwords. Every endpoint except getAdminUsers and the user_profile
 * locator first calls assertImpersonationAdminOrServiceAdmin. Request DTOs go through
 * UserConverter into a UserSpec that UsersService persists. After that the default-project admin
 * flag is written to both project services, and the platform-auditor and manage-webhook
 * permissions go through PermissionsHelper. Reads of project-admin state use only the project
 * service picked by a feature flag.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.model.PermissionPrincipalType;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserSort;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.resource.ui.PermissionsHelper;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.server.rest.resource.ui.user.editprofile.UiUserProfileSubResource;
import org.jalrenor.access.server.rest.resource.user.UserConverter;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.ExternalUserService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.jalrenor.access.server.service.user.FindAllUsersFilter;
import org.jalrenor.access.server.service.user.UserInviteRecord;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;

/**
 * Spring bean that is also a JAX-RS root resource. Every dependency is final and set through the
 * constructor, except the per-request servlet request injected by JAX-RS.
 */
@Component
@Path("/ui/users")
@Slf4j
public class UiUsersResource {

    private final UsersService usersService;
    private final UserConverter userConverter;
    private final AuthorizationService authorizationService;

    private final HashEncoderService hashEncoderService;

    private final PermissionsHelper permissionsHelper;

    /**
     * Both project services are kept because each write of the default-project admin flag goes to
     * both. Reads go through getEnabledServiceForUsers instead.
     */
    private final ProjectService projectServiceV1;
    private final ProjectServiceV2Impl projectServiceV2;
    private final UiUserProfileSubResource userProfileSubResource;
    private final GroupsService groupsService;
    private final ExternalUserService externalUserService;
    private final ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils;

    @Context
    private HttpServletRequest servletRequest;

    private final HttpService httpService;

    public UiUsersResource(UsersService usersService, UserConverter converter,
                           AuthorizationService authorizationService, HashEncoderService hashEncoderService,
                           PermissionsHelper permissionsHelper,
                           ProjectService projectServiceV1,
                           ProjectServiceV2Impl projectServiceV2,
                           ExternalUserService externalUserService,
                           UiUserProfileSubResource userProfileSubResource,
                           GroupsService groupsService,
                           ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils,
                           HttpService httpService) {

        this.usersService = usersService;
        userConverter = converter;
        this.authorizationService = authorizationService;
        this.hashEncoderService = hashEncoderService;
        this.permissionsHelper = permissionsHelper;
        this.projectServiceV1 = projectServiceV1;
        this.projectServiceV2 = projectServiceV2;
        this.externalUserService = externalUserService;
        this.userProfileSubResource = userProfileSubResource;
        this.groupsService = groupsService;
        this.projectV2EnabledEntitiesUtils = projectV2EnabledEntitiesUtils;
        this.httpService = httpService;
    }

    /**
     * Sub-resource locator with no HTTP method annotation, so JAX-RS hands every request under
     * /ui/users/user_profile to the returned instance. This method performs no authorization check
     * of its own.
     */
    @Path("user_profile")
    public UiUserProfileSubResource userProfile() {
        return userProfileSubResource;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    public Response createUser(CreateUserRequest userRequest) {
        // The check runs before anything else, so a caller without rights gets an exception before
        // any user or permission is written.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        log.debug("createUser request with username [{}] and email [{}]", userRequest.getUsername(), userRequest.getEmail());
        // Platform auditor is exclusive with admin, policy manager, policy viewer, watch manager
        // and reports manager. A null flag counts as false. For example, platformAuditor=true with
        // reportsManager=true is rejected, while platformAuditor=true with manageWebhook=true is
        // allowed.
        if (Boolean.TRUE.equals(userRequest.getPlatformAuditor()) && isAnyRoleSelected(userRequest)) {
            throw new BadRequestException("User cannot be created if platform auditor is selected with other role");
        }
        // The user is persisted before the project and permission side effects below. If one of
        // those later calls throws, the created user remains.
        User user = usersService.createAnonymous(userConverter.toUserSpec(userRequest), false);
        // A null resourcesManager leaves the default-project admin state untouched. A non-null
        // value is written to both the v1 and v2 services so they stay in step.
        if (userRequest.getResourcesManager() != null) {
            projectServiceV1.setIsAdminOfUserDefaultProject(userRequest.getUsername(), userRequest.getResourcesManager());
            projectServiceV2.setIsAdminOfUserDefaultProject(userRequest.getUsername(), userRequest.getResourcesManager());
        }
        // Only true is acted on, because a freshly created user has nothing to revoke. False and
        // null both skip the call.
        if (Boolean.TRUE.equals(userRequest.getPlatformAuditor())) {
            permissionsHelper.updatePlatformAuditor(user.getUsername(), PermissionPrincipalType.USER, true);
        }
        if (Boolean.TRUE.equals(userRequest.getManageWebhook())) {
            permissionsHelper.updateManageWebhook(user.getUsername(), PermissionPrincipalType.USER, true);
        }
        return Response.status(Response.Status.CREATED).
                entity(MessageModel.builder().message("Successfully created user: '" + user.getUsername() + "'").code("OK").build()).
                type("application/json; charset=UTF-8").build();
    }

    /**
     * True when at least one of the five role flags is Boolean.TRUE; null flags count as
     * unselected.
     */
    private boolean isAnyRoleSelected(CreateUserRequest userRequest) {
        return Boolean.TRUE.equals(userRequest.getAdmin()) || Boolean.TRUE.equals(userRequest.getPolicyManager()) || Boolean.TRUE.equals(userRequest.getPolicyViewer()) || Boolean.TRUE.equals(userRequest.getWatchManager()) || Boolean.TRUE.equals(userRequest.getReportsManager());
    }

    @POST
    @Path("invite")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    @LoadWorkerContext
    public Response createByInvite(InviteUserRequest requestModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("createByInvite request with username [{}] and email [{}]", requestModel.getUsername(), requestModel.getEmail());

        // The subdomain is derived from the incoming request's base URL, which is why this
        // endpoint needs the injected servletRequest.
        User user = usersService.createAndInviteUser(userConverter.toUserSpec(requestModel), httpService.getSubdomainFromBaseUrl(servletRequest));
        // Here the username comes from the created user rather than the request, since an invite
        // request may carry only an email.
        if (requestModel.getResourcesManager() != null) {
            projectServiceV1.setIsAdminOfUserDefaultProject(user.getUsername(), requestModel.getResourcesManager());
            projectServiceV2.setIsAdminOfUserDefaultProject(user.getUsername(), requestModel.getResourcesManager());
        }

        return Response.status(Response.Status.CREATED).
                entity(MessageModel.builder().message("Successfully invited user: '" + user.getUsername() + "'").code("OK").build()).
                type("application/json; charset=UTF-8").build();
    }

    @POST
    @Path("inviteUsers")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    @LoadWorkerContext
    public Response createMultipleByInvite(InviteUsersRequest requestModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // The list of (username, email) pairs is built eagerly as the log argument, even when
        // debug logging is off.
        log.debug("createMultipleByInvite request with usernames and emails {}", requestModel.getInviteUserRequests().stream().map(r ->
                Pair.of(r.getUsername(), r.getEmail())).toList());

        // Every request entry is converted to a UserSpec and the whole batch is invited in one
        // call. The service returns per-user records with a success flag and an error message, so
        // some invites can fail while others succeed.
        Collection<UserInviteRecord> usersInvites = usersService.createAndInviteUsers(requestModel.getInviteUserRequests().stream()
                .map(userConverter::toUserSpec).toList(), httpService.getSubdomainFromBaseUrl(servletRequest));

        // Must run after the batch invite, because it relies on the success flags in the returned
        // records to decide which users get the project flag.
        setIsAdminOnDefaultProjectIfNeeded(requestModel, usersInvites);

        List<UserRecordInInviteUsersResponse> usersResponseList = usersInvites.stream().map(ur ->
                UserRecordInInviteUsersResponse.builder()
                        .username(ur.getUsername())
                        .invited(ur.getSuccess())
                        .errorMsg(ur.getErrorMsg())
                        .build()).toList();
        InviteUsersResponse inviteUsersResponse = InviteUsersResponse.builder()
                .users(usersResponseList)
                .build();

        // The response is 200 even when individual invites failed; callers must inspect each
        // record's invited flag and errorMsg.
        return Response.status(Response.Status.OK).
                entity(inviteUsersResponse).
                type("application/json; charset=UTF-8").build();
    }

    @POST
    @Path("reinvite")
    @Consumes(MediaType.APPLICATION_JSON)
    @LoadWorkerContext
    public Response reinvite(ReinviteUserRequest request) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("reinvite request with email [{}]", request.getInvitedEmail());

        // Only the email from the request is used to send a new invite.
        usersService.invite(request.getInvitedEmail(), null, httpService.getSubdomainFromBaseUrl(servletRequest));

        return Response.status(Response.Status.OK).
                entity(MessageModel.builder().message("Successfully reinvited user with email: '" + request.getInvitedEmail() + "'").code("OK").build()).
                type("application/json; charset=UTF-8").build();
    }

    @PUT
    @Path("{username}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    public Response updateUser(@PathParam("username") String username, UpdateUserRequest userRequest) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        // The logged object is a copy with the password nulled through toBuilder, so the password
        // stays out of the log and the request itself is unchanged.
        log.debug("updateUser request with data {}", userRequest.toBuilder().password(null).build());
        // The path username is passed through UsersUtil.lowerTrimUsername before it is compared
        // with "anonymous". The field check then runs before any lookup, so a disallowed edit
        // fails without reading or writing the stored user.
        if (("anonymous").equals(UsersUtil.lowerTrimUsername(username))) {
            validateAnonymousUserUpdate(userRequest);
        }
        User originalModel = usersService.findByUsername(username);

        // A password counts as changed only when one is supplied and it does not match the stored
        // hash. For example, resending the current plaintext makes matches return true, so
        // passwordChanged is false. Sending null also keeps passwordChanged false.
        boolean passwordChanged = userRequest.getPassword() != null && !hashEncoderService.matches(userRequest.getPassword(), originalModel.getPassword());
        // When the password is unchanged, the stored hash is copied into the request so that the
        // replace below keeps the existing credential instead of clearing it.
        if (!passwordChanged) {
            userRequest.setPassword(originalModel.getPassword());
        }

        // This runs after the copy step on purpose: when the internal password is disabled, even
        // the copied stored hash is dropped. passwordChanged keeps whatever value it was computed
        // with above.
        if (Boolean.TRUE.equals(userRequest.getInternalPasswordDisabled())) {
            userRequest.setPassword(null);
        }
        UserSpec userSpec = userConverter.toUserSpec(userRequest, username, originalModel);
        // passwordChanged is passed along so the service can tell a new credential from the
        // carried-over hash.
        User user = usersService.replace(userSpec, passwordChanged);
        if (userRequest.getResourcesManager() != null) {
            projectServiceV1.setIsAdminOfUserDefaultProject(username, userRequest.getResourcesManager());
            projectServiceV2.setIsAdminOfUserDefaultProject(username, userRequest.getResourcesManager());
        }
        // Unlike createUser, a false value is passed through here, so an update can revoke auditor
        // or webhook rights. Null leaves them as they are.
        if (userRequest.getPlatformAuditor() != null) {
            permissionsHelper.updatePlatformAuditor(username, PermissionPrincipalType.USER, userRequest.getPlatformAuditor());
        }
        if (userRequest.getManageWebhook() != null) {
            permissionsHelper.updateManageWebhook(username, PermissionPrincipalType.USER, userRequest.getManageWebhook());
        }
        return Response.ok(MessageModel.builder()
                .message("Successfully updated user: '" + user.getUsername() + "'")
                .code("OK").build()).build();
    }

    @POST
    @Path("delete")
    public Response deleteUsers(DeleteUsersRequest requestModel) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("deleteUsers request with users: '{}'", requestModel.getUsernames());

        usersService.deleteUsers(requestModel.getUsernames());

        // Answers 204 with no body after the service deletes the named users.
        return Response.noContent().build();
    }

    @GET
    @Path("{username}")
    @Produces("application/json; charset=UTF-8")
    public Response findUserByUsername(@PathParam("username") String username) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("findUserByUsername request with username {}", username);

        // The user's group memberships are read from the loaded user, then the matching Group
        // entities are fetched by name. Each group's admin privilege is computed from the entity.
        User user = usersService.findByUsername(username, false);
        List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
        List<Group> dbGroups = groupsService.findByNames(groupNames, false);
        Set<UserGroupInUserResponse> uiGroups = dbGroups.stream().map(group -> UserGroupInUserResponse.builder()
                .name(group.getName())
                .adminPrivileges(authorizationService.isAdminByGroup(group))
                .build()).collect(Collectors.toSet());
        // The user's own permissions and those of its groups are fetched in one call and keyed by
        // principal name.
        Map<String, Set<PermissionResponse>> permissionsModel = permissionsHelper.fetchAndConvertToPermissionResponse(List.of(username), groupNames);
        // Project-admin state is read from whichever project service the feature flag enables,
        // always for the project named "default".
        boolean projectAdmin = getEnabledServiceForUsers().isUserProjectAdmin("default", username, false);
        boolean isUserCredentialExpired = usersService.isUserPasswordExpired(user);
        // Platform-auditor status considers the user's groups too. Manage-webhook status is
        // checked with an empty group list, so only a permission granted directly to the user
        // counts.
        boolean platformAuditor = permissionsHelper.isPlatformAuditor(username, groupNames);
        boolean manageWebhook = permissionsHelper.hasManageWebhook(username, List.of());
        UserResponse entity = userConverter.toUiUserResponse(user, permissionsModel, projectAdmin, isUserCredentialExpired, uiGroups, platformAuditor, manageWebhook);

        return Response.ok(entity, "application/json; charset=UTF-8").build();
    }

    @GET
    @Path("realms")
    @Produces("application/json; charset=UTF-8")
    public Response findUserRealms() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("findUserRealms request");

        // Returns each realm that at least one user belongs to, once, wrapped in RealmsResponse.
        Set<String> realms = usersService.findDistinctUserRealms();
        RealmsResponse entity = RealmsResponse.builder().realms(realms).build();

        return Response.ok(entity, "application/json; charset=UTF-8").build();
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public Response findUsers(@QueryParam("descendingOrder") boolean descendingOrder,
                              @QueryParam("sortByColumn") UserSort sortByColumn,
                              @QueryParam("username") String username,
                              @QueryParam("additionalMatchByEmail") boolean additionalMatchByEmail,
                              @QueryParam("status") UserStatus status,
                              @QueryParam("onlyAdmin") boolean onlyAdmin,
                              @QueryParam("realm") Realm realm,
                              @QueryParam("cursor") String cursor,
                              @QueryParam("limit") Long limit) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("findUsers request, descendingOrder={}, sortByColumn={}, username={}, additionalMatchByEmail={}, status={}, onlyAdmin={}, realm={}, cursor = {}, limit = {}",
                descendingOrder, sortByColumn, username, additionalMatchByEmail, status, onlyAdmin, realm, cursor, limit);

        // The username query parameter becomes a name pattern. additionalMatchByEmail makes it
        // also match against email, while status, onlyAdmin and realm further narrow the result.
        FindAllUsersFilter filter = createFilter(username, additionalMatchByEmail, status, onlyAdmin, realm);

        // cursor and limit are passed through unchanged, so paging is resolved by the service.
        // limit is a Long and may be absent.
        List<User> users = usersService.findUsers(sortByColumn, descendingOrder, filter, cursor, limit);

        var builder = UserListResponse.builder().users(users.stream()
                .map(userConverter::toUserRecordResponse)
                .toList());
        // A cursor is attached for fetching the next page, derived from the last user of this page
        // and the sort column.
        addCursorToBuilderIfNeeded(builder, users, onlyAdmin, sortByColumn);
        return Response.ok(builder.build(), "application/json; charset=UTF-8").build();
    }

    @GET
    @Path("admins")
    @Produces("application/json; charset=UTF-8")
    public Response getAdminUsers() {
        // No authorization assertion is made in this method. The set of admin names is returned
        // with the media type from @Produces.
        log.debug("getAdminUsers request");

        Set<String> users = usersService.findAdminNames();
        return Response.ok(users).build();
    }

    @POST
    @Path("unlockAllUsers")
    @Produces("application/json; charset=UTF-8")
    public Response unlockAllUsers() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("unlock all users request");

        // Unlocks every user in one service call; the response carries no count or list of
        // affected users.
        usersService.unlockAllUsers();
        return Response.ok(MessageModel.builder()
                .message("All users were successfully unlocked")
                .code("OK").build()).build();
    }

    @POST
    @Path("unlock_users")
    @Produces("application/json; charset=UTF-8")
    public Response unlockUsers(UnlockUsersRequest unlockUsersRequest) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("unlock users: {} ", unlockUsersRequest.getUsernames());

        // The message echoes the submitted usernames through the collection's toString.
        usersService.unlockUsers(unlockUsersRequest.getUsernames());
        return Response.ok(MessageModel.builder()
                .message("Successfully unlocked users: " + unlockUsersRequest.getUsernames())
                .code("OK").build()).build();
    }

    @POST
    @Path("expirePasswordForAllUsers")
    @Produces("application/json; charset=UTF-8")
    public Response expirePasswordForAllUsers() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("expire passwords for all users request");

        // Marks every user's password as expired in one call. unExpirePasswordForAllUsers below
        // reverses this with revalidateUsersPasswords.
        usersService.expireAllUsersPasswords();
        return Response.ok(MessageModel.builder()
                .message("All users credentials were successfully expired")
                .code("OK").build()).build();
    }

    @POST
    @Path("unExpirePasswordForAllUsers")
    @Produces("application/json; charset=UTF-8")
    public Response unExpirePasswordForAllUsers() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("unexpire password for all users request");

        usersService.revalidateUsersPasswords();
        return Response.ok(MessageModel.builder()
                .message("All users credentials were successfully revalidated")
                .code("OK").build()).build();
    }

    @POST
    @Path("{username}/expire_password")
    @Produces("application/json; charset=UTF-8")
    public Response expirePasswordForUser(@PathParam("username") String username) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("expire password request for user - {}", username);

        // Expires only the named user's password; the username from the path is passed as is.
        usersService.expireUserPassword(username);
        return Response.ok(MessageModel.builder()
                .message("Credentials for user: " + username + " were successfully expired")
                .code("OK").build()).build();
    }

    @POST
    @Path("{username}/unexpire_password")
    @Produces("application/json; charset=UTF-8")
    public Response unExpirePasswordForUser(@PathParam("username") String username) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        log.debug("unexpire password request for user - {}", username);

        // Counterpart of expirePasswordForUser, clearing the expired state for one user.
        usersService.revalidateUserPassword(username);
        return Response.ok(MessageModel.builder()
                .message("Credentials for user: " + username + " were successfully revalidated")
                .code("OK").build()).build();
    }

    @POST
    @Path("external_status")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json; charset=UTF-8")
    public Response checkExternalUserStatus(ExternalStatusRequest externalStatusRequest) {
        authorizationService.assertImpersonationAdminOrServiceAdmin();

        log.debug("checkExternalUserStatus request with data {}", externalStatusRequest);

        // The request is a record, read through its realm() and username() accessors. The
        // existence check goes to the external user service for that realm.
        boolean exist = externalUserService.exist(externalStatusRequest.realm(), externalStatusRequest.username());
        // The result travels only in the body. The HTTP status is 200 either way, with "Active
        // user"/"OK" when the user exists and "Inactive user"/"BAD_REQUEST" when it does not.
        return Response.ok(MessageModel.builder()
                .message("%s user".formatted(exist ? "Active" : "Inactive"))
                .code(exist ? "OK" : "BAD_REQUEST").build()).build();
    }

    @GET
    @Path("total_count")
    public Response getTotalUsersCount() {
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        // The count comes back from the service as an int and is returned as totalCount.
        int totalUsersCount = usersService.allUsersCount();
        TotalUsersCountResponse response = TotalUsersCountResponse.builder().totalCount(totalUsersCount).build();
        return Response.ok(response, "application/json; charset=UTF-8").build();
    }

    /**
     * The name pattern feeds nameOrEmailPattern, and matchNameOrEmail decides whether email is
     * matched as well.
     */
    private FindAllUsersFilter createFilter(String namePattern, boolean matchNameOrEmail, UserStatus status, boolean onlyAdmin, Realm realm) {
        return FindAllUsersFilter.builder().nameOrEmailPattern(namePattern).matchNameOrEmail(matchNameOrEmail)
                .status(status).onlyAdmin(onlyAdmin).realm(realm).build();
    }

    /**
     * No cursor is set for an empty page, which signals the end of the list, nor for admin-only
     * listings. This early return also guarantees getCursor never sees an empty list.
     */
    private void addCursorToBuilderIfNeeded(UserListResponse.UserListResponseBuilder builder, List<User> users, boolean onlyAdmin, UserSort sortByColumn) {
        if (users.isEmpty() || Boolean.TRUE.equals(onlyAdmin)) {
            return;
        }
        builder.cursor(getCursor(sortByColumn, users));
    }

    /*
     * The cursor is either the username of the last user returned in the list or its last login time.
     * */
    private String getCursor(UserSort sortByColumn, List<User> users) {
        // The last element is safe to read only because addCursorToBuilderIfNeeded returns early
        // on an empty list.
        User userCursor = users.get(users.size() - 1);

        // For example, a page sorted by LAST_LOGIN_MILLIS whose last user has lastLoginTime 12345
        // yields the cursor "12345". With any other sort, or no sort, the last user's username is
        // the cursor.
        return UserSort.LAST_LOGIN_MILLIS.equals(sortByColumn) ?
                String.valueOf(userCursor.getLastLoginTime()) :
                userCursor.getUsername();
    }

    private void setIsAdminOnDefaultProjectIfNeeded(InviteUsersRequest requestModel, Collection<UserInviteRecord> usersResponse) {
        // Each request entry is matched to its invite record by a username derived the same way
        // getUsernameFromRequest does it. The first record with that username is used.
        requestModel.getInviteUserRequests().forEach(u -> {
            String usernameFromRequest = getUsernameFromRequest(u);
            Optional<UserInviteRecord> userInviteRecordResponse = usersResponse.stream().filter(r -> r.getUsername().equals(usernameFromRequest)).findFirst();
            // Only invites the service reports as successful get the default-project admin flag. A
            // failed invite or a missing record is skipped, as is a null resourcesManager.
            if (userInviteRecordResponse.isPresent() && userInviteRecordResponse.get().getSuccess()) {
                if (u.getResourcesManager() != null) {
                    projectServiceV1.setIsAdminOfUserDefaultProject(userInviteRecordResponse.get().getUsername(), u.getResourcesManager());
                    projectServiceV2.setIsAdminOfUserDefaultProject(userInviteRecordResponse.get().getUsername(), u.getResourcesManager());
                }
            }
        });
    }

    private static String getUsernameFromRequest(InviteUserRequest u) {
        return StringUtils.isBlank(u.getUsername()) ? UsersUtil.lowerTrimUsername(u.getEmail()) : UsersUtil.lowerTrimUsername(u.getUsername());
    }

    /**
     * The choice is made on each call, so changing the feature flag takes effect without
     * restarting.
     */
    private ProjectService getEnabledServiceForUsers() {
        if (projectV2EnabledEntitiesUtils.isUsersV2Enabled()) {
            return projectServiceV2;
        }
        return projectServiceV1;
    }

    /**
     * The request is turned into a JSON tree, and any property the serialiser emits other than
     * disableUiAccess, realm or status rejects the whole update. For example, a body with only
     * status passes, while one that also carries email is refused.
     */
    private void validateAnonymousUserUpdate(UpdateUserRequest userRequest) {
        Set<String> allowedFields = Set.of("disableUiAccess", "realm", "status");
        JsonNode requestNode = JsonUtils.getInstance().valueToTree(userRequest);
        Iterator<Map.Entry<String, JsonNode>> it = requestNode.fields();
        while (it.hasNext()) {
            String field = it.next().getKey();
            if (!allowedFields.contains(field)) {
                throw new BadRequestException("Editing the anonymous user is not allowed.");
            }
        }
    }
}
