/*
 * Immutable flag, built with the Lombok builder, written in JSON as {"enabled": ...}.
 */
package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * Whether Basic authentication is accepted.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class BasicAuthenticationEnabledConfig {

    /**
     * Primitive: a builder that never sets it yields false.
     */
    boolean enabled;
}
