/*
 * Unchecked, message only; unlike ProjectNotFoundException, it is no NotFoundException.
 */
package org.jalrenor.access.server.exception;

public class MissingProjectException extends RuntimeException {

    public MissingProjectException(String message) {
        super(message);
    }
}
