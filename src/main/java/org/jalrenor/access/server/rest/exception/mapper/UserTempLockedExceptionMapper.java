/*
 * Logs a warning naming the temporarily locked user and the time they may retry. It then answers
 * 401 Unauthorized with the code UNAUTHORIZED and a helper-built body.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.UserTempLockedException;
import org.springframework.stereotype.Component;

@Provider
@Component
@Slf4j
public class UserTempLockedExceptionMapper implements ExceptionMapper<UserTempLockedException> {

    @Override
    public Response toResponse(UserTempLockedException e) {
        // The text is formatted before the call, so it is built even when warn output is off. The
        // %d conversion requires getRetryAt to yield an integral value.
        log.warn("User %s is blocked due to incorrect login attempts till %d".formatted(e.getUsername(), e.getRetryAt()));
        return Response.status(Response.Status.UNAUTHORIZED)
                .entity(logExceptionAndCreateErrorsModel("UNAUTHORIZED", e))
                .type("application/json; charset=UTF-8").build();
    }
}
