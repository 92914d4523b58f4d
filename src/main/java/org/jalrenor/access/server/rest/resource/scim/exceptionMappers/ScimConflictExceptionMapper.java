/*
 * Maps a ScimConflictException to an HTTP 409 reply with a UTF-8 JSON ScimErrorModel body. JAX-RS
 * selects it by exception type, and Spring holds it as a bean. The body is built in
 * createErrorModel from the exception's message.
 */
package org.jalrenor.access.server.rest.resource.scim.exceptionMappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.service.scim.errors.ScimConflictException;
import org.jalrenor.access.server.service.scim.errors.ScimErrorModel;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimConflictExceptionMapper implements ExceptionMapper<ScimConflictException> {
    @Override
    public Response toResponse(ScimConflictException e) {
        return Response.status(Response.Status.CONFLICT).entity(createErrorModel(e)).type("application/json; charset=UTF-8").build();
    }

    private static ScimErrorModel createErrorModel(ScimException e) {
        Objects.requireNonNull(e, "Scim exception is required");
        // The 409 placed in the body comes from the same constant as the reply status, so the two
        // cannot differ.
        return ScimErrorModel.builder().status(Response.Status.CONFLICT.getStatusCode()).detail(e.getMessage()).build();
    }
}
