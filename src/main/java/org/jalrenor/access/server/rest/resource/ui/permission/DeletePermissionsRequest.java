/*
 * A request body naming the permissions to delete; Jackson builds it through the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

@Value
@Builder
@Jacksonized
public class DeletePermissionsRequest {
    Set<String> permissionNames;
}
