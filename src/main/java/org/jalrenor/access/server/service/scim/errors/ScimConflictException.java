/*
 * Signals a SCIM request that clashes with stored data; both constructors hand the message, and
 * optionally a cause, upward.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * Answered with 409.
 */
public class ScimConflictException extends ScimException {

    public ScimConflictException(String message) {
        super(message);
    }

    public ScimConflictException(String message, Throwable cause) {
        super(message, cause);
    }
}
