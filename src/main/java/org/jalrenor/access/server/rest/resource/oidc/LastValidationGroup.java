package org.jalrenor.access.server.rest.resource.oidc;

/**
 * Declares no methods; it is used only as a group type.
 */
public interface LastValidationGroup {
    // Marker interface for a group that should be validated last (after all other groups).
}
