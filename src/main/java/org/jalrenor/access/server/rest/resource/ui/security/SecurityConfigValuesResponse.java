/*
 * Immutable JSON value, with snake_case property names, holding the maximum and default token
 * expiry; toBuilder lets callers copy it with changes.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SecurityConfigValuesResponse {
    Long maxTokenExpiry;
    Long defaultTokenExpiry;
}
