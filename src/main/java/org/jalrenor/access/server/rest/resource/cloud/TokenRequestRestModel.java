/*
 * Token request body with the snake_case fields expires_in and description; when present,
 * expires_in must be 1 to 43200 and description at most 1024 characters.
 */
package org.jalrenor.access.server.rest.resource.cloud;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record TokenRequestRestModel(
    @Positive @Max(43200) Long expiresIn,
    @Size(max = 1024) String description
) {

}
