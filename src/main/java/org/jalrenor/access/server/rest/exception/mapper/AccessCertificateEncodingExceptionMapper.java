/*
 * JAX-RS mapper that turns an AccessCertificateEncodingException into a 500 JSON response with
 * code CERTIFICATE_ENCODING_ERROR, after logging the request method, path and stack trace. The
 * body comes from createErrorsModel, so its message is the exception's message and its detail is
 * the cause's message when a cause exists.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.createErrorsModel;
import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.getRequestPath;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.AccessCertificateEncodingException;
import org.springframework.stereotype.Component;

@Component
@Provider
@Slf4j
public class AccessCertificateEncodingExceptionMapper implements ExceptionMapper<AccessCertificateEncodingException> {
    private static final String CODE = "CERTIFICATE_ENCODING_ERROR";


    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(AccessCertificateEncodingException exception) {
        // The exception is the trailing argument beyond the placeholders, so SLF4J logs its stack
        // trace.
        log.error("Request {} {} failed: {}", request.getMethod(), getRequestPath(request),
                exception.getMessage(), exception);
        return Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(createErrorsModel(CODE, exception))
                .type("application/json; charset=UTF-8").build();
    }
}
