package org.jalrenor.access.server.service.entitlements;

/**
 * The answer to a {@link Requirement}; entitlementType names the check that failed.
 */
public record Result(boolean isEntitled, EntitlementType entitlementType) {

    public enum EntitlementType {
        SUBSCRIPTION,
        LICENSE
    }
}
