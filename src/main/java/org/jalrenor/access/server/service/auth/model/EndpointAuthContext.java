package org.jalrenor.access.server.service.auth.model;

import java.util.Set;

import lombok.Builder;

import org.jalrenor.access.server.config.AccessConfigurationKey;

/**
 * How an endpoint accepts credentials, read from its annotations.
 */
@Builder
public record EndpointAuthContext(boolean basicSupported, Set<AccessConfigurationKey> basicConfigurationKeys,
                                  boolean allowExpiredTokenGrace, boolean skipAudienceValidation,
                                  boolean skipAuthorization, boolean allowServerAuthenticationBypass) {
}
