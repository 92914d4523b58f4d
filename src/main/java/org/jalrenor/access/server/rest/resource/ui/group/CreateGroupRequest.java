package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Request to create a group.
 */
@Builder
@Value
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class CreateGroupRequest {
    /**
     * Unique name identifying the group.
     */
    String groupName;

    /**
     * short description of the group.
     */
    String description;

    /**
     * List of user names to be added to the group on creation.
     */
    Set<String> usersInGroup;

    /**
     * External mapping value for the groups belongs to SSO servers like LDAP and SAML.
     */
    String externalId;

    /**
     * The flags are primitive booleans, so any flag that is not supplied is false rather than
     * null.
     */
    boolean adminPrivileges;

    boolean autoJoin;

    boolean reportsManager;
    boolean watchManager;
    boolean policyManager;
    boolean policyViewer;
    boolean manageResources;
    Boolean manageWebhook;
}
