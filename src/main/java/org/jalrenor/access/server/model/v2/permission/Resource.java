package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * The part of a permission on one resource type: its targets (by name) and who may do what on them.
 */
@Value
@Builder(toBuilder = true)
public class Resource {
    String resourceType;
    @Builder.Default
    Actions actions = Actions.builder().build();
    @Builder.Default
    Map<String, TargetPatterns> targets = Map.of();
}
