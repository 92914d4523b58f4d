/*
 * Answers a ScimForbiddenException with HTTP 403 and a ScimErrorModel body sent as UTF-8 JSON. The
 * JAX-RS runtime chooses this mapper by the exception's type. toResponse supplies the status, and
 * createErrorModel supplies the body.
 */
package org.jalrenor.access.server.rest.resource.scim.exceptionMappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.service.scim.errors.ScimErrorModel;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimForbiddenException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimForbiddenExceptionMapper implements ExceptionMapper<ScimForbiddenException> {
    @Override
    public Response toResponse(ScimForbiddenException e) {
        return Response.status(Response.Status.FORBIDDEN).entity(createErrorModel(e)).type("application/json; charset=UTF-8").build();
    }

    private static ScimErrorModel createErrorModel(ScimException e) {
        // The parameter is typed as ScimException, the supertype, although only
        // ScimForbiddenException reaches it; passing null throws here before any body is made.
        Objects.requireNonNull(e, "Scim exception is required");
        return ScimErrorModel.builder().status(Response.Status.FORBIDDEN.getStatusCode()).detail(e.getMessage()).build();
    }
}
