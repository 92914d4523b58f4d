package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The permissions that cover a target, and the actions each user and group has there through them.
 */
@Value
@Builder
public class EffectivePermissionsResponse {
    Set<EffectivePermission> permissions;
    Set<EffectivePermissionPrincipal> users;
    Set<EffectivePermissionPrincipal> groups;
}
