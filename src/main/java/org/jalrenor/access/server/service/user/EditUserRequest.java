package org.jalrenor.access.server.service.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * A partial change of a user, in snake_case: a null field keeps the user's value. The password is
 * in clear. The role flags are kept in the user's custom data; resourcesManager, manageWebhook and
 * platformAuditor are kept elsewhere (default project, internal permissions). ssh is the user's
 * SSH public key, kept in the custom data too.
 */
@Data
@Builder
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EditUserRequest {
    private String email;
    private String password;
    private String ssh;
    private Boolean admin;
    private Boolean profileUpdatable;
    private Boolean disableUiAccess;
    private Boolean internalPasswordDisabled;
    private Boolean policyViewer;
    private Boolean policyManager;
    private Boolean watchManager;
    private Boolean reportsManager;
    private Boolean resourcesManager;
    private Boolean manageWebhook;
    private Boolean platformAuditor;
}
