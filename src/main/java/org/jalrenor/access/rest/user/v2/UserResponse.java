package org.jalrenor.access.rest.user.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.UserStatus;

/**
 * A user as /v2/users answers it, in snake_case; the realm is its lower-case name. Times are epoch
 * millis, 0 for never.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserResponse {
    String username;
    String email;
    String realm;
    UserStatus status;
    boolean admin;
    boolean effectiveAdmin;
    boolean profileUpdatable;
    boolean disableUiAccess;
    boolean internalPasswordDisabled;
    long lastLoggedIn;
    long passwordLastModified;
    Set<String> groups;
    boolean policyViewer;
    boolean policyManager;
    boolean watchManager;
    boolean reportsManager;
    boolean resourcesManager;
    boolean manageWebhook;
    boolean platformAuditor;
    boolean passwordExpired;
}
