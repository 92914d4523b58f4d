/*
 * Fallback JAX-RS mapper for exceptions no more specific mapper claims: it logs method, path and
 * stack trace at error level and answers 500. generateCode yields INTERNAL_SERVER_ERROR, and for
 * that code createErrorsModel replaces the exception's message with a generic text and drops the
 * detail, so internal messages are not returned.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.createErrorsModel;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.generateCode;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.getRequestPath;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Intercept any unhandled exception and return it as internal server error.
 *
 */
@Provider
@Component
@Slf4j
public class DefaultExceptionMapper implements ExceptionMapper<Exception> {

    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(Exception exception) {
        log.error("Request {} {} failed: {}", request.getMethod(), getRequestPath(request),
                exception.getMessage(), exception);
        // Changing this status also changes the code, since generateCode derives it from the
        // reason phrase.
        Response.StatusType statusInfo = Response.Status.INTERNAL_SERVER_ERROR;
        String code = generateCode(statusInfo);
        return Response
                .status(statusInfo.getStatusCode())
                .entity(createErrorsModel(code, exception))
                .type("application/json; charset=UTF-8").build();
    }
}
