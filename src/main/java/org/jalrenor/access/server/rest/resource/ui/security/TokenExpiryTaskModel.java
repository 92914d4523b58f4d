/*
 * Immutable token-expiry task settings that Jackson reads and writes in snake case, e.g.
 * notice_period_in_days; all fields are boxed and may be null.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public class TokenExpiryTaskModel {
    Boolean enabled;
    Integer noticePeriodInDays;
    String scheduledTime;
}
