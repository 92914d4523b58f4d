/*
 * Unchecked, message only; unlike UserTempLockedException, it is no Spring
 * AuthenticationException.
 */
package org.jalrenor.access.server.exception;

public class LoginFailedException extends RuntimeException {

    public LoginFailedException(String message) {
        super(message);
    }
}
