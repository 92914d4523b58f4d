/*
 * A NotFoundException, so the WebApplicationExceptionMapper answers it with 404.
 */
package org.jalrenor.access.server.exception;

public class RoleNotFoundException extends NotFoundException {

    public RoleNotFoundException(String message) {
        super(message);
    }
}
