/*
 * Unchecked exception that carries only a message for a rejected token request.
 */
package org.jalrenor.access.server.service.token;

public class InvalidTokenRequestException extends RuntimeException {

    public InvalidTokenRequestException(String message) {
        super(message);
    }
}
