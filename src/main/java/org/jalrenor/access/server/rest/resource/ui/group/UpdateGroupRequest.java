/*
 * JSON body of the group-replace endpoint. Jackson builds it through the Lombok builder, with null
 * fields left out when it is written.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
@JsonDeserialize(builder = UpdateGroupRequest.UpdateGroupRequestBuilder.class)
public class UpdateGroupRequest {
    boolean adminPrivileges;
    String description;
    String externalId;
    boolean autoJoin;
    boolean policyManager;
    boolean policyViewer;
    boolean projectAdmin;
    boolean reportsManager;
    boolean watchManager;
    boolean manageResources;
    /**
     * Boxed, unlike the other flags, so a null can reach replaceGroup, which then leaves the
     * webhook permission unchanged.
     */
    @JsonProperty(required = true)
    Boolean manageWebhook;
    @Nonnull
    Set<String> usersInGroup;

    /**
     * Declared empty so Jackson annotations attach to the Lombok-generated builder. An empty
     * prefix matches Lombok's setter names, such as externalId(...).
     */
    @JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UpdateGroupRequestBuilder {
    }
}
