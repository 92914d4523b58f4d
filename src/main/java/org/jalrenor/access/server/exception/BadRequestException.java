package org.jalrenor.access.server.exception;

/**
 * A {@link jakarta.ws.rs.BadRequestException} with the server's own name, answered by the
 * WebApplicationExceptionMapper.
 */
public class BadRequestException extends jakarta.ws.rs.BadRequestException {

    public BadRequestException() {
        super();
    }

    public BadRequestException(String message) {
        super(message);
    }

    public BadRequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
