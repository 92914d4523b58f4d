/*
 * Maps ServerVerificationFailedException to 412 Precondition Failed, with a code string matching
 * the status name. The body is built by the shared helper from that code and the exception.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.ServerVerificationFailedException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ServerVerificationFailedExceptionMapper implements ExceptionMapper<ServerVerificationFailedException> {

    @Override
    public Response toResponse(ServerVerificationFailedException e) {
        // Clients that branch on status see 412 here, not the 403 used for login failures, so they
        // must handle it separately.
        return Response.status(Response.Status.PRECONDITION_FAILED)
                .entity(logExceptionAndCreateErrorsModel("PRECONDITION_FAILED", e))
                .type("application/json; charset=UTF-8").build();
    }
}
