/*
 * Maps UiBlockedException to 400 with the code UNAUTHORIZED and a fixed message saying UI access
 * is disabled for the user.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.springframework.stereotype.Component;

@Component
@Provider
public class UiBlockedExceptionMapper implements ExceptionMapper<UiBlockedException> {

    @Override
    public Response toResponse(UiBlockedException e) {
        // The message is fixed text, so nothing from the exception, including its message, reaches
        // the client.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder().error("UNAUTHORIZED", "UI Access is Disabled For This User").build())
                .type("application/json; charset=UTF-8").build();
    }

}
