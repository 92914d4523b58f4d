/*
 * Immutable JSON body holding one flag, named disable_api_key_authentication on the wire by the
 * snake-case naming strategy.
 */
package org.jalrenor.access.server.rest.resource.auth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DisableApiKeyAuthenticationRestModel {
    boolean disableApiKeyAuthentication;
}
