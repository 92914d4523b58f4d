package org.jalrenor.access.server.service.auth.ldap;

/**
 * What a refresh of the groups of an LDAP group setting does with the groups found in the
 * directory.
 */
public enum LdapGroupOperation {
    /**
     * Updates the LDAP groups that exist here.
     */
    UPDATE,
    /**
     * Creates the groups that do not exist here.
     */
    IMPORT,
    UPDATE_AND_IMPORT;

    boolean updates() {
        return this != IMPORT;
    }

    boolean imports() {
        return this != UPDATE;
    }
}
