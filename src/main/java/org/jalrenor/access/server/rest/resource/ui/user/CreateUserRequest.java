package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;

/**
 * Body of the UI's create-user call. JSON names are the camelCase field names, as in
 * UpdateUserRequest.
 * <p>
 * Every role flag is a Boolean, and null means "not given". A null flag adds no custom data entry
 * (see UserBaseMapper), and a null resourcesManager leaves the default project untouched.
 */
@Value
@AllArgsConstructor
@JsonDeserialize(builder = CreateUserRequest.CreateUserRequestBuilder.class)
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CreateUserRequest {

    String username;

    String password;

    String email;

    Realm realm;

    UserStatus status;

    Set<String> groups;

    Boolean admin;

    Boolean policyViewer;

    Boolean policyManager;

    Boolean watchManager;

    Boolean reportsManager;

    Boolean resourcesManager;

    Boolean profileUpdatable;

    // True = internal password authentication disabled
    Boolean internalPasswordDisabled;

    Boolean disableUiAccess;

    Boolean platformAuditor;

    Boolean manageWebhook;

    /**
     * The empty body is filled in by Lombok. An empty prefix lets Jackson match builder methods
     * named exactly like the JSON properties, and build() produces the request.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class CreateUserRequestBuilder {
    }
}
