package org.jalrenor.access.server.model.v2.permission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.v2.Action;

/**
 * The permissions that cover one target, with the actions each user and group has there through them.
 */
@Value
@Builder
public class EffectivePermissions {
    List<Permission> permissions;
    Map<String, Set<Action>> usersToActions;
    Map<String, Set<Action>> groupsToActions;
}
