/*
 * Turns Spring LDAP's AuthenticationException into a 400 response whose JSON body carries code
 * UNAUTHORIZED and a fixed message, after logging a configuration hint at warn level.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.ldap.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * Maps authentication exception from ldap.
 *
 */
@Component
@Provider
@Slf4j
public class AuthenticationExceptionMapper implements ExceptionMapper<AuthenticationException> {

    @Override
    public Response toResponse(AuthenticationException e) {
        // The exception itself is neither logged nor echoed; only this fixed hint about combining
        // direct user binding with manager-based search reaches the log.
        log.warn("You may have configured direct user binding and manager-based search,\n" +
            "which are usually mutually exclusive. For AD leave the User DN Pattern field empty.\n");
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(ErrorsModel.builder().error("UNAUTHORIZED", "LDAP authentication failed").build())
            .type("application/json; charset=UTF-8").build();
    }
}
