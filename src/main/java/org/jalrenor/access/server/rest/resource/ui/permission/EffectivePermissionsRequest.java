package org.jalrenor.access.server.rest.resource.ui.permission;

/**
 * The target whose effective permissions are asked: its name, the path inside it, its resource
 * type, and whether it is a local repository.
 */
public record EffectivePermissionsRequest(String target, String subResource, String resourceType, boolean isLocalRepo) {
}
