/*
 * Turns a DisabledException into a 405 JSON response with code METHOD_NOT_ALLOWED, logging at
 * debug through the shared helper. The body carries the exception's message and its cause's
 * message, and the response also gets the cache-control header from RestUtils.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.DisabledException;
import org.jalrenor.access.server.rest.RestUtils;
import org.springframework.stereotype.Component;

/**
 * Maps @DisabledException to 405 METHOD_NOT_ALLOWED
 *
 */
@Component
@Provider
public class DisabledExceptionMapper implements ExceptionMapper<DisabledException> {
    @Override
    public Response toResponse(DisabledException e) {
        return Response.status(Response.Status.METHOD_NOT_ALLOWED)
                .entity(logExceptionAndCreateErrorsModel("METHOD_NOT_ALLOWED", e))
                .cacheControl(RestUtils.getCacheControl())
                .type("application/json; charset=UTF-8")
                .build();
    }
}
