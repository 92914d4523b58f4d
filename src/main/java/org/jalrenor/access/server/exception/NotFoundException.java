package org.jalrenor.access.server.exception;

/**
 * A {@link jakarta.ws.rs.NotFoundException} with the server's own name, answered by the
 * WebApplicationExceptionMapper.
 */
public class NotFoundException extends jakarta.ws.rs.NotFoundException {

    public NotFoundException() {
        super();
    }

    public NotFoundException(String message) {
        super(message);
    }
}
