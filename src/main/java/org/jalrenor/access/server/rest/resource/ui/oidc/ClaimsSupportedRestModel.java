package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

/**
 * Rest model for all supported claims by Access
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record ClaimsSupportedRestModel(List<String> claimsSupported) {
}
