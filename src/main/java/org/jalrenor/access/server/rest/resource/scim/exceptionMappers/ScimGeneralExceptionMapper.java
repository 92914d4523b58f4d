/*
 * Sends a ScimGeneralException to the client as an HTTP 500 with a ScimErrorModel JSON body.
 * @Provider binds it to that exception type in JAX-RS, and @Component makes it a Spring bean. The
 * message of the exception becomes the body's detail text.
 */
package org.jalrenor.access.server.rest.resource.scim.exceptionMappers;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import org.jalrenor.access.server.service.scim.errors.ScimErrorModel;
import org.jalrenor.access.server.service.scim.errors.ScimException;
import org.jalrenor.access.server.service.scim.errors.ScimGeneralException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class ScimGeneralExceptionMapper implements ExceptionMapper<ScimGeneralException> {
    @Override
    public Response toResponse(ScimGeneralException e) {
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createErrorModel(e)).type("application/json; charset=UTF-8").build();
    }

    private static ScimErrorModel createErrorModel(ScimException e) {
        Objects.requireNonNull(e, "Scim exception is required");
        // The body status is 500, the code of INTERNAL_SERVER_ERROR, matching the reply. The
        // exception message is copied into detail as it stands.
        return ScimErrorModel.builder().status(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode()).detail(e.getMessage()).build();
    }
}
