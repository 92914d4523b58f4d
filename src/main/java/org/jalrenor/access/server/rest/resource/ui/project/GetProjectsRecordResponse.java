/*
 * Immutable summary of one project for a list view, nesting its admins and serializing with
 * snake_case keys.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * Get projects record response model.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetProjectsRecordResponse {
    String name;
    String description;
    boolean canAdminsManageResources;
    boolean canAdminsManageMembers;
    boolean canAdminsIndexResources;
    Long storageQuota;
    String projectKey;
    GetProjectsAdminsResponse admins;
    /**
     * Pins the key, since Jackson would otherwise read Lombok's isCurrentUserProjectAdmin() getter
     * as the property current_user_project_admin.
     */
    @JsonProperty("is_current_user_project_admin")
    boolean isCurrentUserProjectAdmin;
}
