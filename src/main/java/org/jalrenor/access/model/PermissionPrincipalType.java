package org.jalrenor.access.model;

/**
 * Whom a permission's action is given to.
 */
public enum PermissionPrincipalType {
    USER,
    GROUP
}
