/*
 * Maps the Spring LDAP NamingException to a 400 reply. The reply carries the code UNAUTHORIZED, a
 * fixed message and the exception's own message as detail.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.ldap.NamingException;
import org.springframework.stereotype.Component;

@Component
@Provider
public class NamingExceptionMapper implements ExceptionMapper<NamingException> {

    @Override
    public Response toResponse(NamingException e) {
        // The body is built directly with the ErrorsModel builder rather than the shared helper,
        // so the raw LDAP message reaches the client.
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder().error("UNAUTHORIZED", "Failed to authenticate user", e.getMessage()).build())
                .type("application/json; charset=UTF-8").build();
    }

}
