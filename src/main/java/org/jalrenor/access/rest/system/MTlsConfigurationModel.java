package org.jalrenor.access.rest.system;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

/**
 * The mutual-TLS login settings: the header that carries the client certificate, how the user name is taken from it, and how long a result is cached.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class MTlsConfigurationModel {

    boolean enabled;
    String headerName;
    long cacheExpirySecs;
    String extractionRegex;
    boolean noAutoCreateUsers;
    boolean allowUserToAccessProfile;
    boolean syncLdapGroups;
}
