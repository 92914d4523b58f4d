/*
 * Converts a JAX-RS NotFoundException into a JSON error reply. The status is copied from the
 * exception's own response, and a code is derived from it by the shared helper. The request path
 * is logged at debug level before the reply is built.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.generateCode;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.getRequestPath;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.StatusType;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Provider
@Component
public class NotFoundRouteExceptionMapper implements ExceptionMapper<NotFoundException> {

    /**
     * The JAX-RS runtime injects this request; it is read only for its path in the debug log.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(NotFoundException e) {
        log.debug("Resource not found for path: {}", getRequestPath(request));
        // Taking the status from the exception keeps whatever code it carries, 404 for a plain
        // NotFoundException, instead of fixing one here.
        StatusType statusInfo = e.getResponse().getStatusInfo();
        String code = generateCode(statusInfo);
        return Response.status(statusInfo.getStatusCode())
                .entity(logExceptionAndCreateErrorsModel(code, e))
                .type("application/json; charset=UTF-8")
                .build();
    }
}
