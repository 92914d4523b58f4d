/*
 * Immutable request body holding a new password, email and SSH value. Jackson fills it through the
 * Lombok builder, and toBuilder copies an instance into a builder so single fields can be changed.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder(toBuilder = true, builderClassName = "EditUserProfileRequestBuilder")
@JsonDeserialize(builder = EditUserProfileRequest.EditUserProfileRequestBuilder.class)
@Data
@AllArgsConstructor
public final class EditUserProfileRequest {

    private final String password;
    private final String email;
    private final String ssh;


    /**
     * The empty prefix makes Jackson look for builder methods named exactly like the JSON keys
     * (password, email, ssh) rather than withPassword and so on.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class EditUserProfileRequestBuilder {
        // Just a dummy class to make Lombok's output work with Jackson
    }
}
