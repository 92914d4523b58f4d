/*
 * Implements UiUserSpecMapper as a Spring component, with explicit builder calls that follow the
 * interface's mapping annotations. Each method copies fields through getters and builder setters,
 * applies the constant values, and calls the interface's default methods for custom data and
 * groups. Most methods return null for null input; the update mapping does so only when both of
 * its inputs are null.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.user.UserSpec;
import org.springframework.stereotype.Component;

@Component
public class UiUserSpecMapperImpl implements UiUserSpecMapper {

    @Override
    public UserSpec toUserSpec(CreateUserRequest userRequest) {
        if (userRequest == null) {
            return null;
        }
        UserSpec.Builder userSpec = UserSpec.builder();
        userSpec.username(userRequest.getUsername());
        userSpec.password(userRequest.getPassword());
        userSpec.email(userRequest.getEmail());
        userSpec.realm(userRequest.getRealm());
        userSpec.status(userRequest.getStatus());
        // The groups are copied into a LinkedHashSet, so the spec owns its own set and keeps the
        // request's iteration order. Null groups leave the builder's value unset.
        Set<String> set = userRequest.getGroups();
        if (set != null) {
            userSpec.groups(new LinkedHashSet<>(set));
        }
        userSpec.customData(toCustomData(userRequest));
        userSpec.shouldInvite(false);
        return userSpec.build();
    }

    @Override
    public UserSpec toUserSpec(UpdateUserRequest userRequest, String username) {
        // The method returns null only when both inputs are null. When just the request is null,
        // the request-field block is skipped and the username is still set.
        if (userRequest == null && username == null) {
            return null;
        }
        UserSpec.Builder userSpec = UserSpec.builder();
        if (userRequest != null) {
            userSpec.password(userRequest.getPassword());
            userSpec.email(userRequest.getEmail());
            userSpec.realm(userRequest.getRealm());
            userSpec.status(userRequest.getStatus());
            Set<String> set = userRequest.getGroups();
            if (set != null) {
                userSpec.groups(new LinkedHashSet<>(set));
            }
        }
        // The username always comes from the parameter, never from the request body.
        userSpec.username(username);
        userSpec.customData(toCustomData(userRequest));
        userSpec.shouldInvite(false);
        return userSpec.build();
    }

    @Override
    public UserSpec toUserSpec(InviteUserRequest userRequest) {
        if (userRequest == null) {
            return null;
        }
        UserSpec.Builder userSpec = UserSpec.builder();
        // Only username, email, custom data and the constants are set for an invite. Realm, status
        // and groups stay at the builder defaults.
        userSpec.username(userRequest.getUsername());
        userSpec.email(userRequest.getEmail());
        userSpec.customData(toCustomData(userRequest));
        // A fixed password constant is used here rather than any value from the request, together
        // with shouldInvite true and source "ui".
        userSpec.password("Password1!");
        userSpec.shouldInvite(true);
        userSpec.source("ui");
        return userSpec.build();
    }

    @Override
    public UserResponse toResponse(User user) {
        if (user == null) {
            return null;
        }
        UserResponse.UserResponseBuilder userResponse = UserResponse.builder();
        userResponse.username(user.getUsername());
        userResponse.email(user.getEmail());
        userResponse.realm(user.getRealm());
        userResponse.status(user.getStatus());
        // Groups become response objects that carry only the group name.
        userResponse.groups(toUiGroups(user.getGroups()));
        // Each flag is parsed from the user's custom data; a missing key yields false.
        userResponse.reportsManager(fromCustomData(user.getCustomData(), "reports_manager"));
        userResponse.policyManager(fromCustomData(user.getCustomData(), "policy_manager"));
        userResponse.policyViewer(fromCustomData(user.getCustomData(), "policy_viewer"));
        userResponse.watchManager(fromCustomData(user.getCustomData(), "watch_manager"));
        userResponse.admin(fromCustomData(user.getCustomData(), "artifactory_admin"));
        userResponse.internalPasswordDisabled(fromCustomData(user.getCustomData(), "disabled_password"));
        userResponse.disableUiAccess(fromCustomData(user.getCustomData(), "blockUiView"));
        userResponse.profileUpdatable(fromCustomData(user.getCustomData(), "updatable_profile"));
        return userResponse.build();
    }

    @Override
    public UserRecordInUsersListResponse toUserRecordResponse(User user, boolean isAdmin) {
        if (user == null) {
            return null;
        }
        UserRecordInUsersListResponse.UserRecordInUsersListResponseBuilder userRecordInUsersListResponse = UserRecordInUsersListResponse.builder();
        if (user != null) {
            userRecordInUsersListResponse.username(user.getUsername());
            userRecordInUsersListResponse.email(user.getEmail());
            userRecordInUsersListResponse.realm(user.getRealm());
            userRecordInUsersListResponse.status(user.getStatus());
            userRecordInUsersListResponse.lastLoginTime(user.getLastLoginTime());
        }
        // Admin is taken from the argument, not from the user's custom data.
        userRecordInUsersListResponse.admin(isAdmin);
        // Groups are flattened to a set of names, so duplicate names collapse into one.
        userRecordInUsersListResponse.groups(toGroupNames(user.getGroups()));
        return userRecordInUsersListResponse.build();
    }
}
