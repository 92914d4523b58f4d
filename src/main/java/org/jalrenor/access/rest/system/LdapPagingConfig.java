package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * LDAP paged searches: the page size, and how long a server without paging is remembered.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class LdapPagingConfig {

    Integer maxPageSize;
    Integer blacklistExpireAfterWriteMinutes;
}
