/*
 * An immutable response body that holds a single pairing token.
 */
package org.jalrenor.access.server.rest.resource.servicetrust;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

/**
 * Serialized as {"pairing_token": ...}.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PairingResponse {
    /**
     * The snake_case naming strategy, not a per-field annotation, writes this field as
     * pairing_token.
     */
    String pairingToken;
}
