/*
 * An unchecked exception carrying only a message, for the invited case.
 */
package org.jalrenor.access.server.service.auth.exception;

public class InvitedException extends RuntimeException {

    public InvitedException(String message) {
        super(message);
    }
}
