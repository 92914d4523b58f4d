package org.jalrenor.access.model;

/**
 * Where a user or group comes from and is authenticated.
 */
public enum Realm {
    INTERNAL,
    LDAP,
    SAML,
    CROWD,
    JIRA,
    OAUTH,
    SCIM;

    public String getName() {
        return name().toLowerCase();
    }
}
