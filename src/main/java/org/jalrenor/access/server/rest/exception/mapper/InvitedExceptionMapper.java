/*
 * Answers an InvitedException with status 400 and a fixed JSON body, code UNAUTHORIZED, without
 * logging anything.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.exception.InvitedException;
import org.springframework.stereotype.Component;

/**
 * Intercept any invited user exception and return bad request.
 *
 */
@Provider
@Component
public class InvitedExceptionMapper implements ExceptionMapper<InvitedException> {

    @Override
    public Response toResponse(InvitedException exception) {
        // The exception argument is not read, so every invited-user failure produces the identical
        // response.
        return Response
                .status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder()
                        .error("UNAUTHORIZED", "Failed to authenticate user")
                        .build())
                .type("application/json; charset=UTF-8").build();
    }
}
