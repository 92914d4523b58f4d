/*
 * An authentication failure signalling that the UI is blocked.
 */
package org.jalrenor.access.server.service.auth.exception;

public class UiBlockedException extends org.springframework.security.core.AuthenticationException {

    public UiBlockedException(String message) {
        super(message);
    }
}
