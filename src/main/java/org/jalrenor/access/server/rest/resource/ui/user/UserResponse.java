package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.user.UserMFAStatus;

/**
 * A user as the UI shows it, with camelCase JSON names like UserRecordInUsersListResponse.
 * <p>
 * The mapper fills the stored fields through the builder. UserConverter then sets permissions,
 * resourcesManager, credentialsExpired, mfaStatus, groups, platformAuditor and manageWebhook.
 * Null fields are omitted from JSON. The primitive flags are never null, so they always appear,
 * as false when unset.
 */
@Data
@Builder
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserResponse {
    String username;
    String email;
    Realm realm;
    UserStatus status;
    Set<UserGroupInUserResponse> groups;
    /**
     * Keyed by resource type.
     */
    Map<String, Set<PermissionResponse>> permissions;
    UserMFAStatus mfaStatus;
    boolean admin;
    boolean policyViewer;
    boolean policyManager;
    boolean watchManager;
    boolean reportsManager;
    boolean resourcesManager;
    boolean profileUpdatable;
    // True = internal password authentication disabled
    boolean internalPasswordDisabled;
    boolean disableUiAccess;
    boolean credentialsExpired;
    boolean platformAuditor;
    boolean manageWebhook;
}
