package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The configuration the server shares with its clients: cache lifetime and token revocation thresholds, in seconds.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SharedConfigurationModel {

    Long clientCacheTtlSecondsGlobal;
    Long tokenRevocableExpiryThreshold;
    Long tokenMinimumRevocableExpiry;
}
