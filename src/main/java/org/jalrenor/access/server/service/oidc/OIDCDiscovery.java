package org.jalrenor.access.server.service.oidc;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Data;

/**
 * The parts of a provider's discovery document ({@code /.well-known/openid-configuration}) that
 * the server reads.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class OIDCDiscovery {
    private String jwksUri;
    private List<String> claimsSupported;
}
