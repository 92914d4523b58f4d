package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The configuration the server shares with its clients, in seconds.
 */
@Value
@Builder
public class SharedConfigurationSpec {

    Long clientCacheTtlSecondsGlobal;
    Long tokenRevocableExpiryThreshold;
    Long tokenMinimumRevocableExpiry;
}
