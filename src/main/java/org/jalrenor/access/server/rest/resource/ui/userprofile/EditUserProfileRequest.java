/*
 * Immutable JSON body carrying password, email and ssh values for a profile edit, which Jackson
 * builds through the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.userprofile;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor
@JsonDeserialize(builder = EditUserProfileRequest.EditUserProfileRequestBuilder.class)
public class EditUserProfileRequest {

    String password;
    String email;
    String ssh;

    /**
     * The empty prefix lets Jackson call builder methods named after the fields, such as
     * email(...).
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class EditUserProfileRequestBuilder {
    }
}
