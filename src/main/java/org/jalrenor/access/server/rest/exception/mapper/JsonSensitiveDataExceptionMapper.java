/*
 * Maps JsonSensitiveDataException to the same fixed 400 BAD_REQUEST JSON body that mapJsonError
 * produces, but logs at debug level with the stack trace instead of at error level with the
 * message. It keeps private copies of getRequestPath and generateCode that behave as the helper's
 * versions.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.common.JsonSensitiveDataException;
import org.springframework.stereotype.Component;

/**
 * Mapping of JsonSensitiveDataException
 */
@Provider
@Component
@Slf4j
public class JsonSensitiveDataExceptionMapper implements ExceptionMapper<JsonSensitiveDataException> {

    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(JsonSensitiveDataException ex) {
        // Two placeholders take method and path; the exception, as the trailing argument, is
        // logged with its stack trace and is not placed in the body.
        log.debug("Request {} {} json processing failed", request.getMethod(), getRequestPath(request), ex);
        Response.StatusType statusInfo = Response.Status.BAD_REQUEST;
        String code = generateCode(statusInfo);
        return Response
                .status(statusInfo.getStatusCode())
                .entity(ErrorsModel.builder()
                        .error(code, "Error occurred when parsing the json input")
                        .build())
                .type("application/json; charset=UTF-8").build();
    }

    private String getRequestPath(HttpServletRequest request) {
        return request.getContextPath() + request.getPathInfo();
    }

    private String generateCode(Response.StatusType statusInfo) {
        Objects.requireNonNull(statusInfo, "statusInfo is required");
        return statusInfo.getReasonPhrase().toUpperCase().replace(" ", "_");
    }
}
