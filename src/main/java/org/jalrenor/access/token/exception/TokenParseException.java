/*
 * Unchecked failure to read a token value as a signed JWT.
 */
package org.jalrenor.access.token.exception;

public class TokenParseException extends RuntimeException {

    public TokenParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
