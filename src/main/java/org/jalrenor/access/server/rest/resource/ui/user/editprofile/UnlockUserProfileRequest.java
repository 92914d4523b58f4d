/*
 * Immutable request body holding only a password, with its Jackson property names in snake_case
 * and instances made through the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UnlockUserProfileRequest {
    String password;

}
