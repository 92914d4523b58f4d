package org.jalrenor.access.server.service.auth.model;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.user.UserMFAStatus;

/**
 * The user of a UI session. A transient user is known from its realm only, not stored here.
 */
@Value
@Builder(toBuilder = true)
public class LoginUser {
    String username;
    Realm realm;
    UserStatus status;
    Set<String> groups;
    long lastLoginTime;
    boolean blockedUiAccess;
    boolean updatableProfile;
    boolean disabledPassword;
    UserMFAStatus mfaStatus;
    String samlSessionIndex;
    Boolean emailVerified;
    boolean platformAuditor;
    boolean credentialsExpired;
    boolean transientUser;

    public boolean isAccountNonExpired() {
        return !credentialsExpired;
    }
}
