/*
 * Reports a UserLockedException as 429 Too Many Requests with the code TOO_MANY_REQUESTS and a
 * body from the shared helper.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import static org.jalrenor.access.server.rest.exception.mapper.ExceptionMapperHelper.logExceptionAndCreateErrorsModel;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import org.jalrenor.access.server.exception.UserLockedException;
import org.springframework.stereotype.Component;

@Provider
@Component
public class UserLockedExceptionMapper implements ExceptionMapper<UserLockedException> {

    /**
     * Raw status number for Too Many Requests, passed to Response.status as an int, which accepts
     * any code without an enum lookup.
     */
    private static final int TOO_MANY_REQUESTS = 429;

    @Override
    public Response toResponse(UserLockedException e) {
        return Response.status(TOO_MANY_REQUESTS)
                .entity(logExceptionAndCreateErrorsModel("TOO_MANY_REQUESTS", e))
                .type("application/json; charset=UTF-8").build();
    }
}
