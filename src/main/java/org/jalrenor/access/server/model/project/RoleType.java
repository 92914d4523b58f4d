package org.jalrenor.access.server.model.project;

/**
 * Where a role comes from: built in (such as "Project Admin"), created globally by an admin, or
 * scoped to one project.
 */
public enum RoleType {
    PREDEFINED,
    CUSTOM,
    PROJECT
}
