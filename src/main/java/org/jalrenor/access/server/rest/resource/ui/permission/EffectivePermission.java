package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * A permission that covers a target, with the targets, users and groups of all its resources.
 */
@Value
@Builder
public class EffectivePermission {
    String permissionName;
    Set<String> repositories;
    Set<String> users;
    Set<String> groups;
}
