package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * Where the groups of the LDAP setting ldapSettingKey are, and how a user's groups are read
 * (strategy; STATIC when none).
 */
@Value
@Builder(toBuilder = true)
public class LdapGroupsSetting {
    String name;
    String ldapSettingKey;
    String groupBaseDn;
    String groupNameAttribute;
    String groupMemberAttribute;
    boolean subTree;
    boolean forceAttributeSearch;
    String filter;
    String descriptionAttribute;
    LdapGroupPopulatorStrategies strategy;
}
