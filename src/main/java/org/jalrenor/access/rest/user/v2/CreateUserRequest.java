package org.jalrenor.access.rest.user.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * Body of POST /v2/users, in snake_case. The role flags are Booleans: null means "not given" and
 * adds no custom data entry. Groups default to none and platform_auditor to false when left out.
 */
@Data
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateUserRequest {
    private String username;
    private String password;
    private String email;
    @Builder.Default
    private Set<String> groups = Set.of();
    private boolean admin;
    private boolean profileUpdatable;
    private boolean disableUiAccess;
    private boolean internalPasswordDisabled;
    private Boolean policyManager;
    private Boolean policyViewer;
    private Boolean watchManager;
    private Boolean reportsManager;
    private Boolean resourcesManager;
    private Boolean manageWebhook;
    @Builder.Default
    private Boolean platformAuditor = false;
}
