package org.jalrenor.access.server.rest.resource.group.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Set;

import javax.annotation.Nonnull;

import lombok.Builder;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;

/**
 * Body for creating a group; JSON keys are snake_case, so autoJoin is read from auto_join. Only
 * policyViewer can change after reading: a policy manager is made a policy viewer too.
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
    boolean reportsManager;
    boolean watchManager;
    boolean policyManager;
    @NonFinal
    @Setter
    boolean policyViewer;
    boolean manageResources;
    boolean manageWebhook;
    /**
     * Falls back to an empty set when the JSON or the builder leaves members out.
     */
    @Nonnull
    @Builder.Default
    Set<String> members = Set.of();
}
