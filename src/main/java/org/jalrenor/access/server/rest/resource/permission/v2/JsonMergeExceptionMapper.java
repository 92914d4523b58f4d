/*
 * Turns a JsonMergeException into a 400 Bad Request response. The response body is a JSON
 * ErrorsModel that carries the exception message under the BAD_REQUEST code.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.common.JsonMergeException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class JsonMergeExceptionMapper implements ExceptionMapper<JsonMergeException> {
    @Override
    public Response toResponse(JsonMergeException e) {
        return Response.status(Response.Status.BAD_REQUEST).entity(createErrorModel(e))
                .type(MediaType.APPLICATION_JSON + "; charset=UTF-8")
                .build();
    }

    private static ErrorsModel createErrorModel(JsonMergeException e) {
        // Guards before e.getMessage() is read. The error code is the status enum name,
        // "BAD_REQUEST".
        Objects.requireNonNull(e, "JsonMergeException is required");
        return ErrorsModel.builder()
              .error(Response.Status.BAD_REQUEST.name(), e.getMessage())
              .build();
    }
}
