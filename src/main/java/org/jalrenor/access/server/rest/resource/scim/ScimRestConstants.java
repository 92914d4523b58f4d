/*
 * Permission scope strings for the SCIM REST classes, each built from one shared prefix plus a
 * letter for read, write or delete.
 */
package org.jalrenor.access.server.rest.resource.scim;

/**
 * Constants for Scim REST classes
 */
final class ScimRestConstants {

    private ScimRestConstants() { }

    private static final String SCIM_PERMISSION_SCOPE_BASE = "system:identities:";
    static final String SCIM_PERMISSION_SCOPE_READ = SCIM_PERMISSION_SCOPE_BASE + "r";
    static final String SCIM_PERMISSION_SCOPE_WRITE = SCIM_PERMISSION_SCOPE_BASE + "w";
    static final String SCIM_PERMISSION_SCOPE_DELETE = SCIM_PERMISSION_SCOPE_BASE + "d";
}
