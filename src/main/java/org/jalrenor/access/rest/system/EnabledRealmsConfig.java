/*
 * Immutable list of enabled realm names, built with the Lombok builder and written in JSON as
 * enabled_realms.
 */
package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The names of the enabled login realms.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class EnabledRealmsConfig {

    /**
     * Null when the builder never sets it.
     */
    List<String> enabledRealms;
}
