/*
 * Unchecked exception carrying only a message, for token scope problems.
 */
package org.jalrenor.access.token.exception;

public class TokenScopeException extends RuntimeException {

    public TokenScopeException(String message) {
        super(message);
    }
}
