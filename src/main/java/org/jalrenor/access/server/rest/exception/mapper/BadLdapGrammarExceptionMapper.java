/*
 * Turns Spring LDAP's BadLdapGrammarException, an LDAP name-parsing failure, into a 400 JSON
 * response with code UNAUTHORIZED.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.ldap.BadLdapGrammarException;
import org.springframework.stereotype.Component;

/**
 * Maps invalid ldap exception.
 *
 */
@Component
@Provider
@Slf4j
public class BadLdapGrammarExceptionMapper implements ExceptionMapper<BadLdapGrammarException> {

    @Override
    public Response toResponse(BadLdapGrammarException e) {
        // The literal holds a single backslash, so log and body both read R\DN; the stack trace
        // goes only to the log.
        log.warn("Failed to parse R\\DN", e);
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(ErrorsModel.builder().error("UNAUTHORIZED", "Failed to parse R\\DN").build())
            .type("application/json; charset=UTF-8").build();
    }
}
