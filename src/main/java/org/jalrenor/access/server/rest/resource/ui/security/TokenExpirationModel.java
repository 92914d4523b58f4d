/*
 * Immutable snake_case JSON model for the token expiration part of an update request, applied to
 * both the token section and the security expiry notification settings.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class TokenExpirationModel {
    Long defaultTokenExpiration;
    Long maxTokenExpiry;
    TokenExpiryNotificationTaskModel tokenExpiryNotification;
}
