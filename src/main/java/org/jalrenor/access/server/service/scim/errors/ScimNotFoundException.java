/*
 * Signals a SCIM request for a user or group that does not exist; the message and optional cause
 * pass upward.
 */
package org.jalrenor.access.server.service.scim.errors;

/**
 * Answered with 404.
 */
public class ScimNotFoundException extends ScimException {

    public ScimNotFoundException(String message) {
        super(message);
    }

    public ScimNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
