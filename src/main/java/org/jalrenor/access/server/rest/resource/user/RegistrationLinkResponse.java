/*
 * Carries a single registration link as a JSON response body, serialized under the key
 * registration_link.
 */
package org.jalrenor.access.server.rest.resource.user;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The explicit JsonProperty name overrides the snake-case strategy for this component, so the key
 * stays registration_link.
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record RegistrationLinkResponse(@JsonProperty("registration_link") String registrationLink) {
}
