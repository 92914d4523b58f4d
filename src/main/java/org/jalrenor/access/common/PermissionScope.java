package org.jalrenor.access.common;

import lombok.Value;

/**
 * A scope that a token may carry to reach an endpoint: {@code <resource>:<actions>}, for example
 * {@code system:identities:r} or {@code project:p1/members/users:r}, the actions one letter each.
 */
@Value
public class PermissionScope {
    String resource;
    String actions;

    /**
     * @throws IllegalArgumentException when the scope has no {@code :<actions>} part
     */
    public static PermissionScope parse(String scope) {
        int separator = scope == null ? -1 : scope.lastIndexOf(':');
        if (separator <= 0 || separator == scope.length() - 1) {
            throw new IllegalArgumentException("Invalid permission scope: " + scope);
        }
        return new PermissionScope(scope.substring(0, separator), scope.substring(separator + 1));
    }

    /**
     * Whether this scope grants the other: the same resource, and every action the other needs.
     */
    public boolean includes(PermissionScope other) {
        return resource.equals(other.resource) && other.actions.chars().allMatch(action -> actions.indexOf(action) >= 0);
    }
}
