/*
 * A NotFoundException, so the WebApplicationExceptionMapper answers it with 404.
 */
package org.jalrenor.access.server.exception;

public class UserNotFoundException extends NotFoundException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
