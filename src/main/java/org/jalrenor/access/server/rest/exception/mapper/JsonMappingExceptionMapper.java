/*
 * Delegates Jackson data-binding failures to mapJsonError, which logs the request method, path and
 * message and returns a fixed 400 JSON body.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.mapJsonError;

import com.fasterxml.jackson.databind.JsonMappingException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Mapping of JsonMappingException to a user message.
 *
 */
@Provider
@Component
@Slf4j
public class JsonMappingExceptionMapper implements ExceptionMapper<JsonMappingException> {

    /**
     * The injected request is only passed on so the shared helper can log method and path.
     */
    @Context
    private HttpServletRequest request;

    @Override
    public Response toResponse(JsonMappingException exception) {
        return mapJsonError(request, exception);
    }
}
