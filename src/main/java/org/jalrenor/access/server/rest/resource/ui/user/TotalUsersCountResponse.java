/*
 * An immutable response holding the total user count, serialized as total_count. Jackson
 * deserializes it through the Lombok builder, whose setter methods have no prefix.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = TotalUsersCountResponse.TotalUsersCountResponseBuilder.class)
public class TotalUsersCountResponse {
    int totalCount;

    /**
     * The builder repeats the snake_case strategy so that total_count in JSON maps to the
     * builder's totalCount method during deserialization, and withPrefix "" matches Lombok's
     * unprefixed builder methods.
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class TotalUsersCountResponseBuilder {
    }
}
