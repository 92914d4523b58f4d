/*
 * An authentication failure signalling that multi-factor authentication is enabled.
 */
package org.jalrenor.access.server.service.auth.exception;

public class MultiFactorEnabledException extends org.springframework.security.core.AuthenticationException {

    public MultiFactorEnabledException(String message) {
        super(message);
    }
}
