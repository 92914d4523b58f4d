/*
 * Unchecked, message only; it carries no HTTP status itself.
 */
package org.jalrenor.access.server.exception;

public class UserNotInvitedException extends RuntimeException {

    public UserNotInvitedException(String message) {
        super(message);
    }
}
