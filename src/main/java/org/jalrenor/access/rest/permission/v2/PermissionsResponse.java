package org.jalrenor.access.rest.permission.v2;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * A page of permissions; the cursor is the last name of the page, to ask for the next one.
 */
@Value
@Builder
public class PermissionsResponse {
    String cursor;
    Set<PermissionSlimResponse> permissions;
}
