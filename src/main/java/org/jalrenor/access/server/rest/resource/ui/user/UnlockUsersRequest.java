/*
 * Immutable JSON request body holding the usernames to unlock, which Jackson builds through the
 * Lombok builder using snake_case keys.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Jackson reads properties from the builder, so the builder repeats the snake_case naming, and its
 * empty prefix maps the key "usernames" to the builder method.
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = UnlockUsersRequest.UnlockUsersRequestBuilder.class)
@Value
public class UnlockUsersRequest {
    /**
     * Being a Set, duplicate names in the JSON array collapse into one, and an absent key leaves
     * this null.
     */
    Set<String> usernames;

    // Completed by Lombok; annotated so Jackson can deserialize through it
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UnlockUsersRequestBuilder {
    }
}
