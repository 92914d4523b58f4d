/*
 * Builds UiLoggedInUserResponse objects through the builder from three sources: a LoginUser, a
 * UserResponse, or a bare username. Each method returns null on null input. Nullable source fields
 * are copied only when non-null, so any field left unset keeps the builder's default.
 */
package org.jalrenor.access.server.rest.resource.auth;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserResponse;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.stereotype.Component;

@Component
public class LoginUserMapperImpl implements LoginUserMapper {

    @Override
    public UiLoggedInUserResponse toUiLoggedInUserResponse(LoginUser user) {
        if (user == null) {
            return null;
        }

        UiLoggedInUserResponse.UiLoggedInUserResponseBuilder uiLoggedInUserResponse = UiLoggedInUserResponse.builder();

        uiLoggedInUserResponse.disableUIAccess(user.isBlockedUiAccess());
        // Copied without a null check, unlike the string and status fields that follow.
        uiLoggedInUserResponse.lastLoggedInMillis(user.getLastLoginTime());
        if (user.getUsername() != null) {
            uiLoggedInUserResponse.name(user.getUsername());
        }
        uiLoggedInUserResponse.profileUpdatable(user.isUpdatableProfile());
        uiLoggedInUserResponse.requireProfilePassword(user.isUpdatableProfile());
        uiLoggedInUserResponse.internalPasswordDisabled(user.isDisabledPassword());
        if (user.getMfaStatus() != null) {
            uiLoggedInUserResponse.mfaStatus(user.getMfaStatus());
        }
        if (user.getRealm() != null) {
            uiLoggedInUserResponse.realm(user.getRealm());
        }
        if (user.getStatus() != null) {
            uiLoggedInUserResponse.status(user.getStatus());
        }
        // The groups are copied into a new LinkedHashSet, so the response does not share the
        // user's set and keeps its iteration order.
        Set<String> set = user.getGroups();
        if (set != null) {
            uiLoggedInUserResponse.groups(new LinkedHashSet<>(set));
        }
        if (user.getSamlSessionIndex() != null) {
            uiLoggedInUserResponse.samlSessionIndex(user.getSamlSessionIndex());
        }
        if (user.getEmailVerified() != null) {
            uiLoggedInUserResponse.emailVerified(user.getEmailVerified());
        }
        uiLoggedInUserResponse.platformAuditor(user.isPlatformAuditor());

        // Both flags are inverted: credentialsExpired is the negation of isAccountNonExpired, and
        // existsInDB is the negation of isTransientUser, so a transient user yields existsInDB
        // false.
        uiLoggedInUserResponse.credentialsExpired(!user.isAccountNonExpired());
        uiLoggedInUserResponse.existsInDB(!user.isTransientUser());
        return uiLoggedInUserResponse.build();
    }

    @Override
    public UiLoggedInUserResponse toUiUserResponse(UserResponse user, Set<String> additionalGroups) {
        if (user == null) {
            return null;
        }

        UiLoggedInUserResponse.UiLoggedInUserResponseBuilder uiLoggedInUserResponse = UiLoggedInUserResponse.builder();

        if (user.getUsername() != null) {
            uiLoggedInUserResponse.name(user.getUsername());
        }
        uiLoggedInUserResponse.admin(user.isAdmin());
        // Copied directly here, whereas the LoginUser mapping derives the same flag by negating
        // isAccountNonExpired.
        uiLoggedInUserResponse.credentialsExpired(user.isCredentialsExpired());
        uiLoggedInUserResponse.internalPasswordDisabled(user.isInternalPasswordDisabled());
        if (user.getMfaStatus() != null) {
            uiLoggedInUserResponse.mfaStatus(user.getMfaStatus());
        }
        if (user.getRealm() != null) {
            uiLoggedInUserResponse.realm(user.getRealm());
        }
        uiLoggedInUserResponse.profileUpdatable(user.isProfileUpdatable());
        if (user.getStatus() != null) {
            uiLoggedInUserResponse.status(user.getStatus());
        }
        uiLoggedInUserResponse.policyManager(user.isPolicyManager());
        uiLoggedInUserResponse.watchManager(user.isWatchManager());
        uiLoggedInUserResponse.policyViewer(user.isPolicyViewer());
        uiLoggedInUserResponse.reportsManager(user.isReportsManager());
        uiLoggedInUserResponse.resourcesManager(user.isResourcesManager());
        uiLoggedInUserResponse.platformAuditor(user.isPlatformAuditor());
        uiLoggedInUserResponse.manageWebhook(user.isManageWebhook());
        uiLoggedInUserResponse.groups(getGroupNames(user));

        return uiLoggedInUserResponse.build();
    }

    @Override
    public UiLoggedInUserResponse toUiTransientUserResponse(String username) {
        if (username == null) {
            return null;
        }

        // Only the name is set, so every other field of a transient-user response keeps the
        // builder's default.
        UiLoggedInUserResponse.UiLoggedInUserResponseBuilder uiLoggedInUserResponse = UiLoggedInUserResponse.builder();
        if (username != null) {
            uiLoggedInUserResponse.name(username);
        }

        return uiLoggedInUserResponse.build();
    }
}
