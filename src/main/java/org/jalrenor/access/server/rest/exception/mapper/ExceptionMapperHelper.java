/*
 * Static helpers shared by the mappers in this package: building an ErrorsModel from a code and an
 * exception, deriving a code from an HTTP status, rendering the request path for logs, and
 * producing the common JSON-parsing error response. The class is abstract with a private
 * constructor, so it is never instantiated, and is visible only inside the package.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.util.Objects;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to provide error code in errorsModel.error.code field
 */
abstract class ExceptionMapperHelper {
    private static final Logger log = LoggerFactory.getLogger(ExceptionMapperHelper.class);

    private ExceptionMapperHelper() {
    }

    static ErrorsModel logExceptionAndCreateErrorsModel(String code, Exception e) {
        log.debug("Mapping exception to error with code: {}", code, e);
        return createErrorsModel(code, e);
    }

    static ErrorsModel createErrorsModel(String code, Exception e) {
        Objects.requireNonNull(code, "code is required");
        Objects.requireNonNull(e, "exception is required");
        // The code INTERNAL_SERVER_ERROR swaps the exception message for generic text with no
        // detail; every other code echoes the exception message and, when there is a cause, the
        // cause's message as detail.
        if (code.equals("INTERNAL_SERVER_ERROR")) {
            return ErrorsModel.builder().error(code, "Something went wrong", null).build();
        }
        String detail = e.getCause() == null ? null : e.getCause().getMessage();
        return ErrorsModel.builder().error(code, e.getMessage(), detail).build();
    }

    static String getRequestPath(HttpServletRequest request) {
        // Plain concatenation, so when the servlet reports no path info the result is the context
        // path followed by null.
        return request.getContextPath() + request.getPathInfo();
    }

    static String generateCode(Response.StatusType statusInfo) {
        Objects.requireNonNull(statusInfo, "statusInfo is required");
        // For example Bad Request becomes BAD_REQUEST.
        return statusInfo.getReasonPhrase().toUpperCase().replace(" ", "_");
    }

    /**
     * Logs only the exception message, not the stack trace, and returns a fixed 400 body so parser
     * details are not sent to the client.
     */
    static Response mapJsonError(HttpServletRequest request, JsonProcessingException exception) {
        log.error("Request {} {} json processing failed : {}",
                request.getMethod(), getRequestPath(request), exception.getMessage());
        Response.StatusType statusInfo = Response.Status.BAD_REQUEST;
        String code = generateCode(statusInfo);
        return Response
                .status(statusInfo.getStatusCode())
                .entity(ErrorsModel.builder()
                        .error(code, "Error occurred when parsing the json input")
                        .build())
                .type("application/json; charset=UTF-8").build();
    }
}
