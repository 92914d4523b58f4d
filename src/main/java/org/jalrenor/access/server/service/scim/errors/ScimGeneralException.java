/*
 * Signals a SCIM failure of the server itself; both constructors hand the message, and optionally
 * a cause, upward.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * Answered with 500.
 */
public class ScimGeneralException extends ScimException {

    public ScimGeneralException(String message) {
        super(message);
    }

    public ScimGeneralException(String message, Throwable cause) {
        super(message, cause);
    }
}
