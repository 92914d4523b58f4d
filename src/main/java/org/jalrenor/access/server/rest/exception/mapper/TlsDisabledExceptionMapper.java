/*
 * Maps TlsDisabledException to 409 Conflict with the code CONFLICT and a helper-built body. It is
 * the only mapper here that also attaches a Cache-Control header.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.TlsDisabledException;
import org.jalrenor.access.server.rest.RestUtils;
import org.springframework.stereotype.Component;

@Provider
@Component
public class TlsDisabledExceptionMapper implements ExceptionMapper<TlsDisabledException> {

    @Override
    public Response toResponse(TlsDisabledException e) {
        return Response.status(Response.Status.CONFLICT)
                .entity(logExceptionAndCreateErrorsModel("CONFLICT", e))
                .cacheControl(RestUtils.getCacheControl())
                .type("application/json; charset=UTF-8").build();
    }
}
