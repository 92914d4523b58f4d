package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A permission: its resources keyed by resource type. Times are epoch millis; createdBy and
 * modifiedBy name the principals that made the changes.
 */
@Value
@Builder(toBuilder = true)
public class Permission {
    String name;
    String description;
    @Builder.Default
    Map<String, Resource> resources = Map.of();
    String createdBy;
    String modifiedBy;
    long created;
    long modified;
}
