/*
 * Immutable JSON body for a device token request, read with snake_case property names, so
 * expiresIn arrives as expires_in.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Value
@SuppressWarnings("unused") // JsonProperties
public class ConnectAgentDeviceTokenRequest {
    String deviceUUID;
    /**
     * A boxed Long, so an absent value stays null until the resource turns it into 0.
     */
    Long expiresIn;
}
