/*
 * Holds the group names to delete, read from lowerCamelCase JSON; the hand-written getter replaces
 * Lombok's, so callers get an empty or read-only list, never null.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * Request to delete groups.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class DeleteGroupsRequest {
    /**
     * List of groups name to be deleted.
     */
    @Nullable List<String> groupNames;

    @Nonnull
    public List<String> getGroupNames() {
        // A request without groupNames leaves this null; returning an empty list lets callers
        // iterate without null checks.
        if (groupNames == null) {
            return List.of();
        }
        return Collections.unmodifiableList(groupNames);
    }
}
