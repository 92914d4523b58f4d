/*
 * Unchecked, message only; outside the NotFoundException family, so it carries no 404.
 */
package org.jalrenor.access.server.exception;

public class TokenNotRevocableException extends RuntimeException {

    public TokenNotRevocableException(String message) {
        super(message);
    }
}
