/*
 * Immutable REST model of an OIDC provider configuration with bean-validation limits: a non-blank
 * issuer URL, an audience of at most 500 characters and a description of at most 1024.
 */
package org.jalrenor.access.server.rest.resource.oidc;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Builder;

import org.jalrenor.access.server.rest.resource.topology.Proxy;

/**
 * Bound from snake_case JSON, so issuerUrl arrives as issuer_url, and tokenIssuer is read from
 * token_issuer or from the alias key organization.
 */
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Organization
public record OIDCConfigRestModel(String name,
                                  @NotBlank String issuerUrl,
                                  @Size(max = 500) String audience,
                                  @Size(max = 1024) String description,
                                  String providerType,
                                  @JsonAlias("organization") String tokenIssuer,
                                  boolean enablePermissiveConfiguration,
                                  @Proxy boolean useDefaultProxy,
                                  String azureAppId) {
}
