package org.jalrenor.access.server.service.token;

/**
 * Unchecked, so callers need not declare it; it carries only a message.
 */
public class UnsupportedGrantTypeException extends RuntimeException {

    public UnsupportedGrantTypeException(String message) {
        super(message);
    }
}
