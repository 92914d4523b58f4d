/*
 * Maps PasswordExpiredException to 403 Forbidden with its own code, PASSWORD_EXPIRED. This lets
 * clients tell an expired password apart from the plain FORBIDDEN code used for failed logins.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.PasswordExpiredException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class PasswordExpiredExceptionMapper implements ExceptionMapper<PasswordExpiredException> {

    @Override
    public Response toResponse(PasswordExpiredException e) {
        // The body comes from the shared helper, which receives both the code and the exception.
        return Response.status(Response.Status.FORBIDDEN)
                .entity(logExceptionAndCreateErrorsModel("PASSWORD_EXPIRED", e))
                .type("application/json; charset=UTF-8").build();
    }
}
