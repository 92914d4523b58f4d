/*
 * A NotFoundException, so the WebApplicationExceptionMapper answers it with 404.
 */
package org.jalrenor.access.server.exception;

public class ProjectNotFoundException extends NotFoundException {

    public ProjectNotFoundException(String message) {
        super(message);
    }
}
