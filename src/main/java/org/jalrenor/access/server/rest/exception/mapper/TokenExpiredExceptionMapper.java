/*
 * Maps TokenExpiredException to 400 Bad Request with the code BAD_REQUEST. The body is built by
 * the shared helper from that code and the exception.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.TokenExpiredException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class TokenExpiredExceptionMapper implements ExceptionMapper<TokenExpiredException> {

    @Override
    public Response toResponse(TokenExpiredException e) {
        // An expired token yields 400, not 401, so clients cannot rely on a 401 to detect expiry.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(logExceptionAndCreateErrorsModel("BAD_REQUEST", e))
                .type("application/json; charset=UTF-8").build();
    }
}
