/*
 * Immutable snake_case JSON model of the token expiry notification task settings; scheduled time
 * and frequency stay unparsed strings, and every field is a nullable wrapper.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenExpiryNotificationTaskModel {
    Boolean enabled;
    Integer noticePeriodInDays;
    String scheduledTime;
    String tokenExpiryNotificationFrequency;
}
