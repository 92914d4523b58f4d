package org.jalrenor.access.server.service.user;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The external status (external_status) of a user: the name of a {@link UserExternalStatus}.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UserExternalStatusResponse {
    String externalStatus;
}
