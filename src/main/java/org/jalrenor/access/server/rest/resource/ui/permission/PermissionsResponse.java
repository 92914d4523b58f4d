/*
 * Maps each resource type to a set of PermissionResponse entries, so identical entries collapse.
 */
package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * Principals' permissions, by resource type.
 */
@Value
@Builder
public class PermissionsResponse {
    Map<String, Set<PermissionResponse>> permissions;
}
