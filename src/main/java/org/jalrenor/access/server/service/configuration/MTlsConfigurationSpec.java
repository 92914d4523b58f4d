/*
 * Immutable mutual-TLS login settings built with Lombok's builder; unset booleans default to false
 * and the cache expiry to zero.
 */
package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * The mutual-TLS login settings.
 */
@Value
@Builder
public class MTlsConfigurationSpec {

    boolean enabled;
    String headerName;
    long cacheExpirySecs;
    String extractionRegex;
    boolean noAutoCreateUsers;
    boolean allowUserToAccessProfile;
    boolean syncLdapGroups;
}
