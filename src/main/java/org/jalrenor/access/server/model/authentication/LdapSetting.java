package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * A connection to an LDAP directory and how its users are found and logged in. The URL may end
 * with the base DN ({@code ldap://host:389/dc=example,dc=com}), to which userDnPattern and the
 * search base are relative; {0} in them stands for the username. testUsername and testPassword
 * only serve a connection test.
 */
@Value
@Builder(toBuilder = true)
public class LdapSetting {
    String key;
    boolean enabled;
    String ldapUrl;
    String userDnPattern;
    LdapSearchPattern search;
    boolean autoCreateUser;
    String emailAttribute;
    boolean ldapPoisoningProtection;
    boolean allowUserToAccessProfile;
    boolean pagingSupportEnabled;
    String testUsername;
    String testPassword;
}
