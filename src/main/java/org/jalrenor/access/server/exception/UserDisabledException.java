/*
 * Unchecked, message only; it does not extend DisabledException and has no status.
 */
package org.jalrenor.access.server.exception;

public class UserDisabledException extends RuntimeException {

    public UserDisabledException(String message) {
        super(message);
    }
}
