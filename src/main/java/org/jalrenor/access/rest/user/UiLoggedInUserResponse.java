package org.jalrenor.access.rest.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.user.UserMFAStatus;

/**
 * The logged-in user as the UI sees it. Like the other UI user models its JSON names are the
 * camelCase field names. Unset booleans are false; null fields are left out.
 */
@Value
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiLoggedInUserResponse {

    String name;
    Realm realm;
    UserStatus status;
    UserMFAStatus mfaStatus;
    Set<String> groups;
    long lastLoggedInMillis;
    String samlSessionIndex;
    Boolean emailVerified;
    boolean admin;
    boolean existsInDB;
    boolean credentialsExpired;
    boolean internalPasswordDisabled;
    boolean disableUIAccess;
    boolean profileUpdatable;
    boolean requireProfilePassword;
    boolean requireProfileUnlock;
    boolean policyManager;
    boolean policyViewer;
    boolean watchManager;
    boolean reportsManager;
    boolean resourcesManager;
    boolean platformAuditor;
    boolean manageWebhook;
    boolean canManage;
    boolean canDeploy;
}
