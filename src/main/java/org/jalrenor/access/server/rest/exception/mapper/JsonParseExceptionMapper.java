/*
 * Sends malformed-JSON parser errors through the same mapJsonError helper as data-binding errors,
 * so both produce an identical 400 response with code BAD_REQUEST.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.mapJsonError;

import com.fasterxml.jackson.core.JsonParseException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Mapping of JsonParseException to a user message.
 *
 */
@Provider
@Component
@Slf4j
public class JsonParseExceptionMapper implements ExceptionMapper<JsonParseException> {

    /**
     * Held only to give the helper the method and path for its error log.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(JsonParseException exception) {
        return mapJsonError(request, exception);
    }
}
