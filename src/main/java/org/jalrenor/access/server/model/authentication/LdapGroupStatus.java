package org.jalrenor.access.server.model.authentication;

/**
 * How an LDAP group stands against the group of its name here.
 */
public enum LdapGroupStatus {
    /**
     * No group of its name exists here.
     */
    NEW,
    /**
     * The group here has another description.
     */
    UPDATE_NEEDED,
    /**
     * The group here matches.
     */
    IN_SYNC
}
