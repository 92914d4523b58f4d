package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * Whether Basic authentication is accepted.
 */
@Value
public class BasicAuthenticationEnabledSpec {

    boolean enabled;
}
