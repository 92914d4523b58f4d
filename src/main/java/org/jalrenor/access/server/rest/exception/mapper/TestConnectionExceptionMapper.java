/*
 * Turns a TestConnectionException into a 400 reply with the code UNAUTHORIZED and the exception's
 * message. When the failing method carries TestConnection, the inherited delay runs first.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.security.authentication.TestConnectionException;
import org.springframework.stereotype.Component;

@Component
@Provider
@Slf4j
public class TestConnectionExceptionMapper extends TestConnectionExceptionBaseMapper<TestConnectionException> {

    @Override
    public Response toResponse(TestConnectionException exception) {
        // The wait comes before the reply is built. For methods marked TestConnection it holds the
        // response until ten seconds after session creation; other methods return at once.
        sleepIfNeeded();
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(ErrorsModel.builder().error("UNAUTHORIZED", exception.getMessage()).build())
                .type("application/json; charset=UTF-8").build();
    }

}
