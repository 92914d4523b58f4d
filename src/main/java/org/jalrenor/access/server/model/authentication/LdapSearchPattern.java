package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * How the users of an LDAP setting are searched: the filter ({0} for the username) under the
 * search base, and the manager who searches (anonymous without managerDn). The stored manager
 * password is encrypted.
 */
@Value
@Builder(toBuilder = true)
public class LdapSearchPattern {
    String searchFilter;
    String searchBase;
    boolean searchSubTree;
    String managerDn;
    String managerPassword;
}
