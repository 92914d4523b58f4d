package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * A group found in an LDAP directory (groupDn is its full DN), and how it stands against the group
 * of its name here.
 */
@Value
@Builder(toBuilder = true)
public class LdapGroup {
    String groupName;
    String description;
    String groupDn;
    LdapGroupStatus requiredUpdate;
}
