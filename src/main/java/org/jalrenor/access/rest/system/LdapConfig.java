package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP client settings shared by every LDAP setting: time-outs, referrals, paging and the group sync.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapConfig {

    boolean forceGroupMemberAttFullDn;
    boolean applyHeadlessValidation;
    Integer connectTimeoutMillis;
    Integer readTimeoutMillis;
    String referralStrategy;
    Integer poolTimeoutMillis;
    LdapPagingConfig paging;
    LdapGroupConfig group;
}
