/*
 * Turns a MissingProjectException thrown while handling a JAX-RS request into an HTTP 400 reply,
 * whose UTF-8 JSON body is the errors model built with the BAD_REQUEST code.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.MissingProjectException;
import org.springframework.stereotype.Component;

/**
 * Provider marks this for JAX-RS discovery and Component makes it a Spring bean.
 */
@Provider
@Component
public class MissingProjectExceptionMapper implements ExceptionMapper<MissingProjectException> {

  @Override
  public Response toResponse(MissingProjectException exception) {
    return Response.status(Response.Status.BAD_REQUEST)
        .entity(ExceptionMapperHelper.createErrorsModel("BAD_REQUEST", exception))
        .type("application/json; charset=UTF-8")
        .build();
  }
}
