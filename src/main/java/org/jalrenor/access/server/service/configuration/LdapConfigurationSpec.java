package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP client settings shared by every LDAP setting.
 */
@Value
@Builder
public class LdapConfigurationSpec {

    boolean forceGroupMemberAttFullDn;
    boolean applyHeadlessValidation;
    Integer connectTimeoutMillis;
    Integer readTimeoutMillis;
    String referralStrategy;
    Integer poolTimeoutMillis;
    LdapPagingConfigSpec paging;
    LdapGroupConfigSpec group;
}
