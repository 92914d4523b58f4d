package org.jalrenor.access.server.model;

import lombok.Builder;

/**
 * An OIDC provider whose ID tokens may be exchanged for access tokens. With strictConfiguration
 * (a GitHub provider), a token must come from the organization named by tokenIssuer.
 */
@Builder(toBuilder = true)
public record OIDCConfig(String name,
                         String issuerUrl,
                         String audience,
                         String description,
                         String providerType,
                         String tokenIssuer,
                         boolean useDefaultProxy,
                         String azureAppId,
                         boolean strictConfiguration) {
}
