package org.jalrenor.access.server.service.configuration;

import lombok.Value;

/**
 * The lifetime in seconds of a token requested without one.
 */
@Value
public class TokenExpirationConfigSpec {

    long defaultTokenExpiration;
}
