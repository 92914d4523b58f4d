/*
 * Signals a malformed SCIM request; both constructors hand the message, and optionally a cause, to
 * ScimException.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * Answered with 400.
 */
public class ScimBadRequestException extends ScimException {

    public ScimBadRequestException(String message) {
        super(message);
    }

    public ScimBadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
