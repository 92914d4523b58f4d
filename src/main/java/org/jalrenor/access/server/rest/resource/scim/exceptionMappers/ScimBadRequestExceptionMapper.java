/*
 * Turns a ScimBadRequestException into an HTTP 400 reply whose JSON body is a ScimErrorModel.
 * @Provider lets the JAX-RS runtime pick this mapper for that exception type, and @Component
 * registers it with Spring. toResponse sets the status and media type and passes the exception to
 * createErrorModel for the body.
 */
package org.jalrenor.access.server.rest.resource.scim.exceptionMappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.service.scim.errors.ScimBadRequestException;
import org.jalrenor.access.server.service.scim.errors.ScimErrorModel;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimBadRequestExceptionMapper implements ExceptionMapper<ScimBadRequestException> {
    @Override
    public Response toResponse(ScimBadRequestException e) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(createErrorModel(e))
                .type("application/json; charset=UTF-8")
                .build();
    }

    private static ScimErrorModel createErrorModel(ScimException e) {
        // A null exception stops here with a NullPointerException carrying this message. Otherwise
        // the body's status field repeats the HTTP code, 400, and detail holds the exception
        // message unchanged.
        Objects.requireNonNull(e, "Scim exception is required");
        return ScimErrorModel.builder()
                .status(Response.Status.BAD_REQUEST.getStatusCode())
                .detail(e.getMessage())
                .build();
    }
}
