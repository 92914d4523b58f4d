/*
 * Unchecked, message only; it carries no HTTP status itself.
 */
package org.jalrenor.access.server.exception;

public class DisabledException extends RuntimeException {

    public DisabledException(String message) {
        super(message);
    }
}
