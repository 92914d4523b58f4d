/*
 * Turns a LoginFailedException into a 403 Forbidden reply. The JSON body is built by the shared
 * helper from the fixed code FORBIDDEN and the exception.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.LoginFailedException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class LoginFailedExceptionMapper implements ExceptionMapper<LoginFailedException> {

    @Override
    public Response toResponse(LoginFailedException e) {
        // The JSON type with UTF-8 is set explicitly, so the body is always sent as JSON whatever
        // media type the client asked for.
        return Response.status(Response.Status.FORBIDDEN)
                .entity(logExceptionAndCreateErrorsModel("FORBIDDEN", e))
                .type("application/json; charset=UTF-8").build();
    }
}
