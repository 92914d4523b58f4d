/*
 * Immutable group view that Jackson reads and writes with snake_case property names. Lombok
 * generates the builder, and @Jacksonized lets Jackson use that builder when deserializing. The
 * role flags come from the group's custom data, and members defaults to an empty set when the
 * builder never sets it.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

import org.jalrenor.access.model.Realm;

@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GroupResponse {

    String name;

    String description;

    boolean autoJoin;

    boolean adminPrivileges;

    Realm realm;

    String realmAttributes;

    String externalId;

    /**
     * Set.of() is an immutable empty set, so a response built without members still serializes
     * members as an empty list rather than null.
     */
    @Nonnull
    @Builder.Default
    Set<String> members = Set.of();

    /**
     * The boxed Boolean flags below can be null, unlike autoJoin and adminPrivileges, which are
     * primitives and default to false.
     */
    Boolean reportsManager;

    Boolean watchManager;

    Boolean policyManager;

    Boolean policyViewer;

    Boolean manageResources;

    Boolean manageWebhook;
}
