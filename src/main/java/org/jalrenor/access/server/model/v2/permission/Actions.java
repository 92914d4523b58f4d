package org.jalrenor.access.server.model.v2.permission;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * The actions that a permission's resource gives each user and each group, by name.
 */
@Value
@Builder(toBuilder = true)
public class Actions {
    @Builder.Default
    Map<String, Set<Action>> users = Map.of();
    @Builder.Default
    Map<String, Set<Action>> groups = Map.of();
}
