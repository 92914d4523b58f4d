/*
 * Answers TokenNotRevocableException with 400 Bad Request and the code BAD_REQUEST. The JSON body
 * comes from the shared helper, given that code and the exception.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class TokenNotRevocableExceptionMapper implements ExceptionMapper<TokenNotRevocableException> {

    @Override
    public Response toResponse(TokenNotRevocableException e) {
        // Status and code are fixed; nothing in the exception changes them, only the body built
        // from it.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(logExceptionAndCreateErrorsModel("BAD_REQUEST", e))
                .type("application/json; charset=UTF-8").build();
    }
}
