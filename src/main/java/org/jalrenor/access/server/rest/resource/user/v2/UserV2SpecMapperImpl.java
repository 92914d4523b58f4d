/*
 * Implements UserV2SpecMapper with explicit builder calls. Realm conversion goes to an injected
 * AccessBaseMapper, while the constants, custom data flags, groups and uri come from the
 * interface's default helpers. Each mapping method returns null when given null.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.rest.user.v2.CreateUserRequest;
import org.jalrenor.access.rest.user.v2.UserRecordResponse;
import org.jalrenor.access.rest.user.v2.UserResponse;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.mapper.AccessBaseMapper;
import org.jalrenor.access.server.service.user.UserSpec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserV2SpecMapperImpl implements UserV2SpecMapper {

    /**
     * Field injection means this must be set before any response mapping runs, so instances have
     * to come from the Spring context.
     */
    @Autowired
    private AccessBaseMapper accessBaseMapper;

    @Override
    public UserSpec toUserSpec(CreateUserRequest userRequest) {
        // A null request yields a null spec rather than an exception.
        if (userRequest == null) {
            return null;
        }

        UserSpec.Builder userSpec = UserSpec.builder();

        userSpec.username(userRequest.getUsername());
        userSpec.password(userRequest.getPassword());
        userSpec.email(userRequest.getEmail());
        // The groups are copied into a new LinkedHashSet, so the spec does not share the request's
        // set and keeps its iteration order. When the request has null groups, the builder's
        // groups are left unset.
        Set<String> set = userRequest.getGroups();
        if (set != null) {
            userSpec.groups(new LinkedHashSet<String>(set));
        }
        // These values are fixed, so anything the request says about status or realm is ignored.
        userSpec.status(toStatusEnabled());
        userSpec.realm(toRealmInternal());
        userSpec.customData(toCustomData(userRequest));

        return userSpec.build();
    }

    @Override
    public UserResponse toUserResponse(User user, boolean effectiveAdmin, boolean resourcesManager, boolean manageWebhook, boolean platformAuditor,
                                       boolean passwordExpired) {
        if (user == null) {
            return null;
        }

        UserResponse.UserResponseBuilder userResponse = UserResponse.builder();

        if (user != null) {
            userResponse.username(user.getUsername());
            userResponse.email(user.getEmail());
            // The realm is converted through accessBaseMapper.realmMap instead of being copied as
            // is.
            userResponse.realm(accessBaseMapper.realmMap(user.getRealm()));
            userResponse.status(user.getStatus());
        }
        // The flags computed by the caller are copied exactly as given.
        userResponse.effectiveAdmin(effectiveAdmin);
        userResponse.resourcesManager(resourcesManager);
        userResponse.manageWebhook(manageWebhook);
        userResponse.platformAuditor(platformAuditor);
        userResponse.passwordExpired(passwordExpired);
        // Each flag reads its own custom data key, and a missing key gives false.
        userResponse.admin(fromCustomData(user.getCustomData(), "artifactory_admin"));
        userResponse.internalPasswordDisabled(fromCustomData(user.getCustomData(), "disabled_password"));
        userResponse.disableUiAccess(fromCustomData(user.getCustomData(), "blockUiView"));
        userResponse.profileUpdatable(fromCustomData(user.getCustomData(), "updatable_profile"));
        // Both timestamps are copied unchanged as long values.
        userResponse.lastLoggedIn(toLastLoggedIn(user));
        userResponse.passwordLastModified(toPasswordLastModified(user));
        userResponse.groups(toGroups(user));
        userResponse.policyViewer(fromCustomData(user.getCustomData(), "policy_viewer"));
        userResponse.watchManager(fromCustomData(user.getCustomData(), "watch_manager"));
        userResponse.reportsManager(fromCustomData(user.getCustomData(), "reports_manager"));
        userResponse.policyManager(fromCustomData(user.getCustomData(), "policy_manager"));

        return userResponse.build();
    }

    @Override
    public UserRecordResponse toUserRecordResponseModel(User user) {
        if (user == null) {
            return null;
        }

        UserRecordResponse.UserRecordResponseBuilder userRecordResponse = UserRecordResponse.builder();

        userRecordResponse.username(user.getUsername());
        // The realm is converted the same way as in toUserResponse. The uri percent-encodes the
        // username, so "a b" becomes "/access/api/v2/users/a%20b".
        userRecordResponse.realm(accessBaseMapper.realmMap(user.getRealm()));
        userRecordResponse.status(user.getStatus());
        userRecordResponse.uri(toUserUri(user));

        return userRecordResponse.build();
    }
}
