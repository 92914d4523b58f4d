/*
 * List of legacy permissions, set by the fluent permissions method; it is null until that method
 * is called.
 */
package org.jalrenor.access.rest.permission;

import java.util.List;

import lombok.Getter;

/**
 * A list of legacy permissions.
 */
@Getter
public class PermissionsResponse {

    private List<PermissionResponse> permissions;

    public PermissionsResponse permissions(List<PermissionResponse> permissions) {
        this.permissions = permissions;
        return this;
    }
}
