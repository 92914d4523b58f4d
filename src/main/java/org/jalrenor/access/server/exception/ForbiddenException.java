package org.jalrenor.access.server.exception;

/**
 * A {@link jakarta.ws.rs.ForbiddenException} with the server's own name, answered by the
 * WebApplicationExceptionMapper.
 */
public class ForbiddenException extends jakarta.ws.rs.ForbiddenException {

    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String message) {
        super(message);
    }
}
