package org.jalrenor.access.server.model.authentication;

/**
 * How a user's groups are read from the directory.
 */
public enum LdapGroupPopulatorStrategies {
    /**
     * Each group entry lists its members (by DN or username) in its member attribute.
     */
    STATIC(new LdapGroupMappingStrategy("uniqueMember", "(objectClass=groupOfUniqueNames)", "cn", "description")),
    /**
     * Each user entry lists the DNs of its groups in the member attribute.
     */
    DYNAMIC(new LdapGroupMappingStrategy("memberOf", "(objectClass=groupOfNames)", "cn", "description")),
    /**
     * The user's groups are the entries above it, named by the name attribute in the user's DN.
     */
    HIERARCHICAL(new LdapGroupMappingStrategy("", "(objectClass=organizationalUnit)", "ou", "description"));

    private final LdapGroupMappingStrategy defaults;

    LdapGroupPopulatorStrategies(LdapGroupMappingStrategy defaults) {
        this.defaults = defaults;
    }

    public LdapGroupMappingStrategy getDefaults() {
        return defaults;
    }
}
