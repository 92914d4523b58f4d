/*
 * Immutable value built with Lombok's builder; filterThreshold may stay null, unlike the boolean.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP group search.
 */
@Value
@Builder
public class LdapGroupSearchConfigSpec {

    boolean disableAttributesLimitation;
    Integer filterThreshold;
}
