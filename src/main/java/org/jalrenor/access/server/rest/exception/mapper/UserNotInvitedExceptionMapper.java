/*
 * Maps UserNotInvitedException to 409 Conflict with the code CONFLICT and a fixed message that the
 * user is not invited.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.UserNotInvitedException;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.stereotype.Component;

@Provider
@Component
public class UserNotInvitedExceptionMapper implements ExceptionMapper<UserNotInvitedException> {

    @Override
    public Response toResponse(UserNotInvitedException e) {
        // The body is built directly from fixed text, so the exception's own message is never
        // sent.
        return Response.status(Response.Status.CONFLICT)
                .entity(ErrorsModel.builder().error("CONFLICT", "User is not invited").build())
                .type("application/json; charset=UTF-8").build();
    }
}
