/*
 * Unchecked, message only; it carries no HTTP status itself.
 */
package org.jalrenor.access.server.exception;

public class TlsDisabledException extends RuntimeException {

    public TlsDisabledException(String message) {
        super(message);
    }
}
