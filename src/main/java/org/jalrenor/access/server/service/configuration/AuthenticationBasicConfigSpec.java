package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Whether Basic authentication needs a second factor.
 */
@Value
@Builder
public class AuthenticationBasicConfigSpec {

    boolean basicAuthenticationEnforceMfa;
}
