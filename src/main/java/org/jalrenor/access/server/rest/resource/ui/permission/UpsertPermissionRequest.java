/*
 * Immutable permission payload for create or update calls, mapped to snake_case JSON fields and
 * built through a builder that can copy an instance.
 */
package org.jalrenor.access.server.rest.resource.ui.permission;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import javax.annotation.Nonnull;

import lombok.Builder;
import lombok.Value;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder(toBuilder = true)
@Value
public class UpsertPermissionRequest {

    /**
     * Declared non-null, unlike description and resources.
     */
    @Nonnull
    String name;
    String description;
    Map<String, Resource> resources;
}
