package org.jalrenor.access.server.exception;

/**
 * No such token; answered 404 where no resource catches it.
 */
public class TokenNotFoundException extends NotFoundException {

    public TokenNotFoundException(String message) {
        super(message);
    }
}
