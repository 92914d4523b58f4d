/*
 * Unchecked, message only; it carries no HTTP status itself.
 */
package org.jalrenor.access.server.exception;

public class ResourceExhaustedException extends RuntimeException {

    public ResourceExhaustedException(String message) {
        super(message);
    }
}
