package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP group search: whether the attributes read are limited, and above how many groups a filter is used.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapGroupSearchConfig {

    boolean disableAttributesLimitation;
    Integer filterThreshold;
}
