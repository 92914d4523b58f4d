/*
 * Catch-all for the JAX-RS WebApplicationException. It copies the status from the exception's
 * response, derives an error code from it with the shared helper and returns JSON. Server errors
 * of 500 and above are logged at error level with the request method and path and get a body from
 * createErrorsModel. Lower statuses go through logExceptionAndCreateErrorsModel instead.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.createErrorsModel;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.generateCode;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.getRequestPath;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.StatusType;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Provider
@Component
@Slf4j
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    /**
     * The runtime injects this request; it is read only for the method and path in the
     * server-error log.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(WebApplicationException exception) {
        StatusType statusInfo = exception.getResponse().getStatusInfo();
        String code = generateCode(statusInfo);
        // Only the status is carried over; any headers or entity on the exception's own response
        // are not copied into this reply.
        Response.ResponseBuilder responseBuilder = Response.status(statusInfo.getStatusCode()).type("application/json; charset=UTF-8");
        // A 503, for example, takes this branch and is logged as an error, while a 409 takes the
        // else branch.
        if (exception.getResponse().getStatus() >= 500) {
            log.error("Request {} {} failed: {}", request.getMethod(), getRequestPath(request), exception.getMessage(), exception);
            responseBuilder.entity(createErrorsModel(code, exception));
        } else {
            responseBuilder.entity(logExceptionAndCreateErrorsModel(code, exception));
        }
        return responseBuilder.build();
    }

}
