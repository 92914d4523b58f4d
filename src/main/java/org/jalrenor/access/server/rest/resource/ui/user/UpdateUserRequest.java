/*
 * Carries the fields a client sends to update an existing user: an optional password, the email,
 * group names, role flags, realm and status. Jackson builds it through the Lombok builder rather
 * than a constructor, and every field except password is marked required. When serialized, null
 * fields are left out.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * Update existing user request
 *
 */
@Data
@AllArgsConstructor
@JsonDeserialize(builder = UpdateUserRequest.UpdateUserRequestBuilder.class)
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateUserRequest {

    /**
     * The only field without required = true, so a request may omit it.
     */
    String password;

    @JsonProperty(required = true)
    String email;

    @JsonProperty(required = true)
    Set<String> groups;

    @JsonProperty(required = true)
    Boolean admin;

    @JsonProperty(required = true)
    Boolean policyViewer;

    @JsonProperty(required = true)
    Boolean policyManager;

    @JsonProperty(required = true)
    Boolean watchManager;

    @JsonProperty(required = true)
    Boolean reportsManager;

    @JsonProperty(required = true)
    Boolean resourcesManager;

    @JsonProperty(required = true)
    Boolean profileUpdatable;

    // True = internal password authentication disabled
    @JsonProperty(required = true)
    Boolean internalPasswordDisabled;

    @JsonProperty(required = true)
    Boolean disableUiAccess;

    @JsonProperty(required = true)
    Realm realm;

    @JsonProperty(required = true)
    UserStatus status;

    @JsonProperty(required = true)
    Boolean platformAuditor;

    @JsonProperty(required = true)
    Boolean manageWebhook;

    /**
     * Lombok fills in this empty class. The empty prefix lets Jackson call builder methods named
     * exactly like the JSON keys, such as email(...), before build().
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UpdateUserRequestBuilder {
    }
}
