/*
 * Holds a user invitation (username, email and per-area permission flags) as an immutable value
 * that Jackson builds through its builder and writes with null fields left out.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = InviteUserRequest.InviteUserRequestBuilder.class)
@Value
@AllArgsConstructor
@Builder(toBuilder = true)
public class InviteUserRequest {
    String username;
    String email;
    /**
     * Boxed flags stay null when a key is absent from the JSON.
     */
    Boolean admin;
    Boolean policyViewer;
    Boolean policyManager;
    Boolean watchManager;
    Boolean reportsManager;
    Boolean resourcesManager;
    /**
     * Set to true when the builder gets no value, including JSON without this key; the all-args
     * constructor skips this default.
     */
    @Builder.Default
    Boolean profileUpdatable = true;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class InviteUserRequestBuilder {
    }
}
