/*
 * Unchecked, message only; unlike TokenNotFoundException, it is no NotFoundException.
 */
package org.jalrenor.access.server.exception;

public class TokenExpiredException extends RuntimeException {

    public TokenExpiredException(String message) {
        super(message);
    }
}
