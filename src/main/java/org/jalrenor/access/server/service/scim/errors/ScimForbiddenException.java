/*
 * Signals a SCIM request the caller may not make; both constructors hand the message, and
 * optionally a cause, upward.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * Answered with 403.
 */
public class ScimForbiddenException extends ScimException {

    public ScimForbiddenException(String message) {
        super(message);
    }

    public ScimForbiddenException(String message, Throwable cause) {
        super(message, cause);
    }
}
