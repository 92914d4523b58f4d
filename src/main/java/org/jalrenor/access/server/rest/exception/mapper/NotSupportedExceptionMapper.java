/*
 * Answers a NotSupportedException, the JAX-RS signal that the request's media type cannot be
 * consumed, with a JSON error. The error is built from the exception's status and message.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.generateCode;

import jakarta.ws.rs.NotSupportedException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.StatusType;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.stereotype.Component;

@Slf4j
@Provider
@Component
public class NotSupportedExceptionMapper implements ExceptionMapper<NotSupportedException> {

    @Override
    public Response toResponse(NotSupportedException e) {
        // Passing the exception as the last argument makes SLF4J log its stack trace.
        log.debug("Unsupported operation", e);
        StatusType statusInfo = e.getResponse().getStatusInfo();
        String code = generateCode(statusInfo);
        // The whole StatusType is passed, so the reason phrase travels with the code, 415
        // Unsupported Media Type by default.
        return Response.status(statusInfo)
                .entity(ErrorsModel.builder().error(code, e.getMessage()).build())
                .type("application/json; charset=UTF-8")
                .build();
    }
}
