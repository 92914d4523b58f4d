package org.jalrenor.access.server.service.configuration;

/**
 * Which permission type lets a user manage users.
 */
public record PermissionsConfigSpec(String manageUserPermissionType) {
}
