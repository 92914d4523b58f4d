/*
 * Immutable holder for the set of permission names that a bulk delete targets. The field may hold
 * null, but the getter never returns null.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.beans.ConstructorProperties;
import java.util.Collections;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * DTO class for multiple permissions deletion request.
 */
@Value
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class DeleteMultiplePermissionsRequest {
    /**
     * Set of permission names to delete.
     */
    @Nullable
    private Set<String> permissionNames;

    @ConstructorProperties("permissionNames")
    DeleteMultiplePermissionsRequest(@Nullable final Set<String> permissionNames) {
        this.permissionNames = permissionNames;
    }
    
    /**
     * Return a non-null unmodifiable set of permission names.
     */
    @Nonnull
    public Set<String> getPermissionNames() {
        // A missing or null set becomes an empty set, so callers can iterate without a null check.
        if (permissionNames == null) {
            return Collections.emptySet();
        }
        // Returns a read-only view: callers cannot modify it, but later changes to the set
        // originally passed in still show through.
        return Collections.unmodifiableSet(permissionNames);
    }
}
