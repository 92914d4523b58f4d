/*
 * Immutable JSON body for a pairing token request; either field may be blank, and the resource
 * then replaces it with "*".
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@SuppressWarnings("unused") // JsonProperties
public class ConnectAgentPairingTokenRequest {
    String projectKey;
    String deviceUUID;
}
