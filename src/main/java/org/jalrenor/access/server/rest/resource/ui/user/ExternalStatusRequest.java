/*
 * Carries a username and a realm as an immutable request body, which Jackson reads through the
 * Lombok builder and writes with null fields left out.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;

import org.jalrenor.access.model.Realm;

@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = ExternalStatusRequest.ExternalStatusRequestBuilder.class)
public record ExternalStatusRequest(String username, Realm realm) {

    /**
     * The empty prefix lets Jackson match JSON keys to the builder's plain setter names.
     */
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class ExternalStatusRequestBuilder {
    }
}
