package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP group settings: the search, and whether a failed sync cleans the groups.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapGroupConfig {

    LdapGroupSearchConfig search;
    boolean cleanOnFail;
}
