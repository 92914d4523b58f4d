/*
 * Immutable flag for anonymous access, written in JSON as {"enabled": true} or {"enabled": false}.
 */
package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

/**
 * Whether anonymous access is on.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AnonymousConfig {

    /**
     * Primitive, so it is always present and defaults to false.
     */
    boolean enabled;
}
