/*
 * Immutable request body carrying a single password, mapped to and from JSON with snake_case
 * property names.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@Builder
public class UnlockUserProfileRequest {

    String password;
}
