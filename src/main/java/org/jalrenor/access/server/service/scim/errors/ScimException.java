package org.jalrenor.access.server.service.scim.errors;

/**
 * A SCIM request that failed; each subclass is answered by its mapper in
 * {@code rest.resource.scim.exceptionMappers} with a SCIM error body.
 */
public class ScimException extends RuntimeException {

    public ScimException(String message) {
        super(message);
    }

    public ScimException(String message, Throwable cause) {
        super(message, cause);
    }
}
