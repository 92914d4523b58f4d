/*
 * Immutable LDAP group settings, built through Lombok's builder, holding a nested search spec.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The LDAP group settings.
 */
@Value
@Builder
public class LdapGroupConfigSpec {

    LdapGroupSearchConfigSpec search;
    boolean cleanOnFail;
}
