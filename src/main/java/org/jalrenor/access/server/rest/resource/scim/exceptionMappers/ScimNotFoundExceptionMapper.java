/*
 * Converts a ScimNotFoundException into an HTTP 404 reply with a ScimErrorModel body typed as
 * UTF-8 JSON. JAX-RS finds the mapper through @Provider, and Spring manages it through @Component.
 * createErrorModel fills the body from the exception.
 */
package org.jalrenor.access.server.rest.resource.scim.exceptionMappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.service.scim.errors.ScimErrorModel;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimNotFoundException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimNotFoundExceptionMapper implements ExceptionMapper<ScimNotFoundException> {
    @Override
    public Response toResponse(ScimNotFoundException e) {
        return Response.status(Response.Status.NOT_FOUND).entity(createErrorModel(e)).type("application/json; charset=UTF-8").build();
    }

    private static ScimErrorModel createErrorModel(ScimException e) {
        Objects.requireNonNull(e, "Scim exception is required");
        // The body status is 404, taken from the same NOT_FOUND constant that toResponse uses.
        return ScimErrorModel.builder().status(Response.Status.NOT_FOUND.getStatusCode()).detail(e.getMessage()).build();
    }
}
