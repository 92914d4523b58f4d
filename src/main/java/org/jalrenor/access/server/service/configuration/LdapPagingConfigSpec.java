/*
 * Immutable value built with Lombok's builder; both Integer fields may stay null when unset.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * LDAP paged searches.
 */
@Value
@Builder
public class LdapPagingConfigSpec {

    Integer maxPageSize;
    Integer blacklistExpireAfterWriteMinutes;
}
