/*
 * Maps WorkerStopException to 409 Conflict with the code CONFLICT. The body is built by the shared
 * helper from that code and the exception.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.worker.WorkerStopException;
import org.springframework.stereotype.Component;

@Provider
@Component
@Slf4j
public class WorkerStopExceptionMapper implements ExceptionMapper<WorkerStopException> {

    @Override
    public Response toResponse(WorkerStopException e) {
        // Status, code and content type are fixed; only the body depends on the exception.
        return Response.status(Response.Status.CONFLICT)
                .entity(logExceptionAndCreateErrorsModel("CONFLICT", e))
                .type("application/json; charset=UTF-8").build();
    }
}
