/*
 * Maps UserDisabledException to 403 Forbidden with the code FORBIDDEN. A failed login gets the
 * same status and code, so clients cannot tell the two apart from those alone.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.UserDisabledException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class UserDisabledExceptionMapper implements ExceptionMapper<UserDisabledException> {

    @Override
    public Response toResponse(UserDisabledException e) {
        // The body is built by the shared helper from the code and the exception.
        return Response.status(Response.Status.FORBIDDEN)
                .entity(logExceptionAndCreateErrorsModel("FORBIDDEN", e))
                .type("application/json; charset=UTF-8").build();
    }
}
