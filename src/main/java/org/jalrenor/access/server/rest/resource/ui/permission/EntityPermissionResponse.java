package org.jalrenor.access.server.rest.resource.ui.permission;

import lombok.Builder;
import lombok.Value;

/**
 * A user or group that permissions can name, and whether it is an admin.
 */
@Value
@Builder
public class EntityPermissionResponse {
    String name;
    boolean isAdmin;
}
