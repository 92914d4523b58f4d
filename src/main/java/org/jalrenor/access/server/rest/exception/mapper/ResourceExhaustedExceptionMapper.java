/*
 * Reports a ResourceExhaustedException as a plain 400 Bad Request with the code BAD_REQUEST and a
 * body from the shared helper.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.ResourceExhaustedException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ResourceExhaustedExceptionMapper implements ExceptionMapper<ResourceExhaustedException> {

    @Override
    public Response toResponse(ResourceExhaustedException e) {
        // No Retry-After or other header is set; the client sees only the status, the JSON type
        // and the error body.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(logExceptionAndCreateErrorsModel("BAD_REQUEST", e))
                .type("application/json; charset=UTF-8").build();
    }
}
