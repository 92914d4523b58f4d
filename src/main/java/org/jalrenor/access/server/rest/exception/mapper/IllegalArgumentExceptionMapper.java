package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * The handlers throw IllegalArgumentException for requests they refuse (a name that does not match
 * the path, a certificate that does not parse): 400 with the exception's message.
 */
@Provider
@Component
public class IllegalArgumentExceptionMapper implements ExceptionMapper<IllegalArgumentException> {

    @Override
    public Response toResponse(IllegalArgumentException e) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(logExceptionAndCreateErrorsModel("BAD_REQUEST", e))
                .type("application/json; charset=UTF-8").build();
    }
}
