/*
 * Fixes the status at 401 in both constructors, so the WebApplicationExceptionMapper answers it as
 * unauthorized; only the message form adds text.
 */
package org.jalrenor.access.server.exception;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * A 401 answer, given by the WebApplicationExceptionMapper.
 */
public class UnauthorizedException extends WebApplicationException {

    public UnauthorizedException() {
        super(Response.Status.UNAUTHORIZED);
    }

    public UnauthorizedException(String message) {
        super(message, Response.Status.UNAUTHORIZED);
    }
}
