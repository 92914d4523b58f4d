package org.jalrenor.access.server.rest.resource.group.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * Immutable body for creating a group; JSON keys are snake_case, so autoJoin is read from
 * auto_join.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class CreateGroupRequest {
    String name;
    String description;
    boolean autoJoin;
    boolean adminPrivileges;
    String externalId;
    /**
     * Falls back to an empty set when the JSON or the builder leaves members out.
     */
    @Nonnull
    @Builder.Default
    Set<String> members = Set.of();
}
