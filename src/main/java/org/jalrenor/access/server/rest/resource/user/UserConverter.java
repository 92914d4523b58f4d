/*
 * Converts between the server User model and the REST request and response types of both the
 * public API and the UI. The two batch methods build one response per user in input order, then
 * fill the shared fields through batchPopulateBaseFields, which pairs responses and users by
 * index. batchToUserWithGroupsResponse fetches every referenced group in one lookup and resolves
 * each user's groups from a name map. Most spec conversions delegate to UserSpecMapper or
 * UiUserSpecMapper, and the UI update path fills in custom data missing from the request with
 * values from the stored user.
 */
package org.jalrenor.access.server.rest.resource.user;

import com.google.common.collect.Lists;

import io.vavr.control.Try;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.rest.group.GroupResponse;
import org.jalrenor.access.rest.user.UpdateUserRequest;
import org.jalrenor.access.rest.user.UserRegistrationRequestImpl;
import org.jalrenor.access.rest.user.UserRequest;
import org.jalrenor.access.rest.user.UserResponse;
import org.jalrenor.access.rest.user.UserResponseBase;
import org.jalrenor.access.rest.user.UserWithGroupsResponse;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.rest.resource.group.GroupConverter;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.server.rest.resource.ui.user.CreateUserRequest;
import org.jalrenor.access.server.rest.resource.ui.user.InviteUserRequest;
import org.jalrenor.access.server.rest.resource.ui.user.UiUserSpecMapper;
import org.jalrenor.access.server.rest.resource.ui.user.UserGroupInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserRecordInUsersListResponse;
import org.jalrenor.access.server.security.policy.PasswordExpiryConverter;
import org.jalrenor.access.server.service.auth.CustomDataScopeResolverImpl;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserRegistrationSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.user.UserMFAStatus;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UserConverter {

    private final MultiFactorAuthenticationService multiFactorAuthenticationService;
    private final PasswordExpiryConverter passwordExpiryConverter;
    private final UserSpecMapper userSpecMapper;
    private final UiUserSpecMapper uiUserSpecMapper;
    private final GroupsService groupsService;
    private final MultiFactorAuthenticationService mfaService;
    private final CustomDataScopeResolverImpl customDataScopeResolver;
    /**
     * Passed to toMapOfStrings as the keys to leave out when includeSensitiveCustomData is false;
     * an empty set is passed otherwise.
     */
    private static final Set<String> sensitiveCustomDataKeys = Set.of("mfa.secret", "apiKey", "gen_password_key");

    @Autowired
    public UserConverter(PasswordExpiryConverter passwordExpiryConverter, UserSpecMapper userSpecMapper,
                         GroupsService groupsService,
                         MultiFactorAuthenticationService multiFactorAuthenticationService,
                         UiUserSpecMapper uiUserSpecMapper,
                         MultiFactorAuthenticationService mfaService,
                         CustomDataScopeResolverImpl customDataScopeResolver) {
        this.passwordExpiryConverter = passwordExpiryConverter;
        this.userSpecMapper = userSpecMapper;
        this.groupsService = groupsService;
        this.multiFactorAuthenticationService = multiFactorAuthenticationService;
        this.uiUserSpecMapper = uiUserSpecMapper;
        this.mfaService = mfaService;
        this.customDataScopeResolver = customDataScopeResolver;
    }

    public List<UserResponse> batchToUserResponse(List<User> users) {
        List<UserResponse> userResponses = users.stream()
                .map(user -> {
                    UserResponse userResponse = new UserResponse(user.getUsername());
                    // Names go into a set, so duplicate group names on one user collapse to a
                    // single entry.
                    Set<String> groupNames = user.getGroups().stream()
                            .map(UserGroup::getName)
                            .collect(Collectors.toSet());
                    userResponse.groups(groupNames);
                    return userResponse;
                }).toList();

        // This path always passes true, so sensitive custom-data keys stay in these responses.
        batchPopulateBaseFields(userResponses, users, true);

        return userResponses;
    }

    public List<UserWithGroupsResponse> batchToUserWithGroupsResponse(List<User> users, boolean includeSensitiveCustomData) {

        // Names are gathered across all users so each group is fetched once. For example, users in
        // groups {a,b} and {b,c} give a single lookup for a, b and c.
        Set<String> groupNames = users.stream()
                .map(User::getGroups)
                .flatMap(Collection::stream)
                .map(UserGroup::getName)
                .collect(Collectors.toSet());

        List<Group> groups = groupsService.findByNames(new ArrayList<>(groupNames), false);
        // Collectors.toMap throws IllegalStateException if two returned groups share a name.
        Map<String, GroupResponse> groupResponseByName = groups.stream().map(GroupConverter::toGroupResponse)
                .collect(Collectors.toMap(GroupResponse::getName, Function.identity()));

        List<UserWithGroupsResponse> userResponses = users.stream()
                .map(u -> new UserWithGroupsResponse(u.getUsername()))
                .toList();

        batchPopulateBaseFields(userResponses, users, includeSensitiveCustomData);

        // Index i lines up because userResponses was mapped from users in the same order. A group
        // name with no fetched group gives null from getOrDefault and is dropped by the filter.
        for (int i = 0; i < users.size(); i++) {
            List<GroupResponse> groupResponses = users.get(i).getGroups().stream()
                    .map(UserGroup::getName)
                    .map(gn -> groupResponseByName.getOrDefault(gn, null))
                    .filter(Objects::nonNull)
                    .toList();

            userResponses.get(i).groups(groupResponses);
        }

        return userResponses;
    }

    /**
     * Populate all base fields, but username.
     *
     * @param responses                  Should have the same size as 'users'
     * @param users                      The original users
     * @param includeSensitiveCustomData Whether sensitive custom data keys are included
     */
    private void batchPopulateBaseFields(List<? extends UserResponseBase> responses,
                                         List<User> users,
                                         boolean includeSensitiveCustomData) {

        // Lock state is computed once for the whole list. The map is keyed by User, so the lookup
        // below depends on User's equals and hashCode, and a missing entry gives a null
        // passwordExpired.
        Map<User, Boolean> isUserLocked = passwordExpiryConverter.isLocked(users);

        for (int i = 0; i < users.size(); i++) {

            User user = users.get(i);

            // responses must be at least as long as users, or get(i) throws
            // IndexOutOfBoundsException. MFA status is resolved with one call per user, and
            // allowedIps is copied into a new list.
            responses.get(i)
                    .email(user.getEmail())
                    .firstName(user.getFirstName())
                    .lastName(user.getLastName())
                    .realm(user.getRealm())
                    .status(user.getStatus())
                    .mfaStatus(multiFactorAuthenticationService.resolveUserStatus(user))
                    .allowedIps(Lists.newArrayList(user.getAllowedIps()))
                    .customData(user.getCustomData().toMapOfStrings(
                            includeSensitiveCustomData ? Set.of() : sensitiveCustomDataKeys))
                    .created(user.getCreated())
                    .modified(user.getModified())
                    .lastLoginTime(user.getLastLoginTime())
                    .lastLoginIp(user.getLastLoginIp())
                    .passwordExpired(isUserLocked.get(user))
                    .passwordLastModified(user.getPasswordLastModified());
        }
    }

    /**
     * This overload and the next two pass straight through to UserSpecMapper with no extra logic.
     */
    public UserSpec toUserSpec(UserRequest model) {
        return userSpecMapper.toUserSpec(model);
    }

    public UserRegistrationSpec toUserRegistrationSpec(UserRegistrationRequestImpl model) {
        return userSpecMapper.toUserRegistrationSpec(model);
    }

    public UpdateUserRequest toUpdateUserRequest(User user) {
        return userSpecMapper.toUpdateUserRequest(user);
    }

    public org.jalrenor.access.server.rest.resource.ui.user.UserResponse toUiUserResponse(User user, Map<String, Set<PermissionResponse>> permissions,
                                                                                       boolean resourcesManager, boolean credentialsExpired, Set<UserGroupInUserResponse> userGroups,
                                                                                       boolean platformAuditor, boolean manageWebhook) {

        // The mapper builds the base response and the caller supplies the flags, groups and
        // permissions. MFA status is resolved here through getMfaStatus, falling back to NONE on
        // failure.
        org.jalrenor.access.server.rest.resource.ui.user.UserResponse response = uiUserSpecMapper.toResponse(user);
        response.setPermissions(permissions);
        response.setResourcesManager(resourcesManager);
        response.setCredentialsExpired(credentialsExpired);
        response.setMfaStatus(getMfaStatus(user));
        response.setGroups(userGroups);
        response.setPlatformAuditor(platformAuditor);
        response.setManageWebhook(manageWebhook);

        return response;
    }

    public UserSpec toUserSpec(CreateUserRequest userRequest) {
        return uiUserSpecMapper.toUserSpec(userRequest);
    }

    public UserSpec toUserSpec(org.jalrenor.access.server.rest.resource.ui.user.UpdateUserRequest userRequest, String username, User originalUser) {
        // The next call puts entries into this spec's custom-data map in place, so the mapper must
        // return a modifiable map.
        UserSpec userSpec = uiUserSpecMapper.toUserSpec(userRequest, username);

        // If new custom data not defined - get it from the current user record
        updateUserSpecCustomDataWithOriginalCustomData(userSpec, originalUser);

        // If the username is anonymous, add the groups to the userSpec in order to avoid removing the anon groups
        if (userRequest.getGroups() == null && "anonymous".equals(UsersUtil.lowerTrimUsername(username))) {
            // For example, ' Anonymous ' lower-trims to 'anonymous'. A request whose groups are
            // non-null, even empty, skips this branch and keeps its own groups.
            userSpec = userSpec.toBuilder()
                    .groups(originalUser.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet()))
                    .build();
        }

        return userSpec;
    }

    private static void updateUserSpecCustomDataWithOriginalCustomData(UserSpec userSpec, User originalUser) {
        // Only keys absent from the request are copied, so a request value always wins, and each
        // copied entry keeps its value, sensitive and clusterLocal flags. Stored {a:1, b:2} with
        // request {b:9} yields {a:1, b:9}.
        originalUser.getCustomData().toMap()
                .entrySet()
                .stream()
                .filter(x -> !userSpec.getCustomData().containsKey(x.getKey()))
                .forEach(x -> userSpec.getCustomData()
                        .put(x.getKey(), CustomDatumSpec
                                .builder()
                                .value(x.getValue().getValue())
                                .sensitive(x.getValue().isSensitive())
                                .clusterLocal(x.getValue().isClusterLocal())
                                .build()));
    }

    public UserSpec toUserSpec(InviteUserRequest requestModel) {
        return uiUserSpecMapper.toUserSpec(requestModel);
    }

    public UserRecordInUsersListResponse toUserRecordResponse(User user) {
        // A user counts as admin when the built-in custom-data property reads true, or when its
        // groups resolve to an 'admin' scope. The group lookup runs only when the property is
        // false.
        boolean isAdmin = uiUserSpecMapper.fromCustomData(user.getCustomData(), UsersUtil.BuiltInUserProperty.artifactory_admin.name())
                || isUserAdminByGroup(user);
        return uiUserSpecMapper.toUserRecordResponse(user, isAdmin);
    }

    private boolean isUserAdminByGroup(User user) {
        List<String> groupNames = user.getGroups().stream().map(UserGroup::getName).toList();
        // Only the exact string 'admin' in the returned scopes counts; any other scope name does
        // not.
        List<String> adminGroups = customDataScopeResolver.getGroupsCustomDataAsEffectiveScopes(groupNames);
        return adminGroups.contains("admin");
    }

    private UserMFAStatus getMfaStatus(User user) {
        // An exception from the anonymous MFA lookup is logged at debug level with the username
        // and becomes NONE, so it does not fail the UI response.
        return Try.of(() -> mfaService.resolveUserStatusAnonymous(user.getUsername()))
                .onFailure(exception -> log.debug("Could not resolve MFA status for user `{}`", user.getUsername(), exception))
                .getOrElse(UserMFAStatus.NONE);
    }

}
