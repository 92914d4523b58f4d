/*
 * Unchecked, message only; it is no Spring AuthenticationException and has no status.
 */
package org.jalrenor.access.server.exception;

public class PasswordExpiredException extends RuntimeException {

    public PasswordExpiredException(String message) {
        super(message);
    }
}
