/*
 * Carries the JSON body for updating a group, with snake_case property names such as auto_join,
 * and Jackson builds it through the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

@Builder(toBuilder = true)
@Data
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Jacksonized
public class UpdateGroupRequest {
    String description;
    /**
     * The flags are Boolean wrappers, so a property missing from the JSON stays null rather than
     * turning into false.
     */
    Boolean autoJoin;
    Boolean adminPrivileges;
    String externalId;
    Boolean reportsManager;
    Boolean watchManager;
    Boolean policyManager;
    Boolean policyViewer;
    Boolean manageResources;
    Boolean manageWebhook;

}
