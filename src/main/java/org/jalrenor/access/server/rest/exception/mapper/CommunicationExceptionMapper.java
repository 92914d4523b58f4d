/*
 * Answers Spring LDAP connection failures with a 400 JSON body carrying code UNAUTHORIZED and a
 * fixed connection-error message.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.error.ErrorsModel;
import org.springframework.ldap.CommunicationException;
import org.springframework.stereotype.Component;

/**
 * Mapping of CommunicationException to a user message.
 *
 */
@Component
@Provider
@Slf4j
public class CommunicationExceptionMapper extends TestConnectionExceptionBaseMapper<CommunicationException> {

    @Override
    public Response toResponse(CommunicationException e) {
        // sleepIfNeeded comes from TestConnectionExceptionBaseMapper and runs before the response
        // is built, so any delay it adds holds back the reply.
        sleepIfNeeded();
        return Response.status(Response.Status.BAD_REQUEST)
            .entity(ErrorsModel.builder().error("UNAUTHORIZED", "Error connecting to the LDAP server.").build())
            .type("application/json; charset=UTF-8").build();
    }
}
