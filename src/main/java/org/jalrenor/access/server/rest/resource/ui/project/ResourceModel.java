/*
 * Immutable pairing of a resource name with a set of environment names, serialized with the keys
 * resource_name and environments.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Single resource model.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class ResourceModel {
    String resourceName;
    Set<String> environments;
}
