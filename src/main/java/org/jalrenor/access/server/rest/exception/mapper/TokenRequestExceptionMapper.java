/*
 * Turns a TokenRequestException into a token-endpoint style error. The exception's error code
 * supplies both the HTTP status and the error string, and its description fills the second field.
 * The body is a TokenResponseErrorModel rather than the ErrorsModel the other mappers use.
 */
package org.jalrenor.access.server.rest.exception.mapper;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorModel;
import org.springframework.stereotype.Component;

@Component
@Provider
@Slf4j
public class TokenRequestExceptionMapper implements ExceptionMapper<TokenRequestException> {

    @Override
    public Response toResponse(TokenRequestException exception) {
        // With one placeholder filled, SLF4J treats the trailing exception as the throwable and
        // logs its stack trace.
        log.debug("Create token Request failed: {}", exception.getMessage(), exception);

        return Response.status(exception.getErrorCode().getResponseCode())
                .entity(createResponseEntity(exception))
                .type("application/json; charset=UTF-8")
                .build();
    }

    /**
     * Builds a fresh model on each call and copies the description as given, with no check or
     * default.
     */
    private TokenResponseErrorModel createResponseEntity(TokenRequestException exception) {
        TokenResponseErrorModel model = new TokenResponseErrorModel();
        model.setError(exception.getErrorCode().getErrorMessage());
        model.setErrorDescription(exception.getErrorDescription());

        return model;
    }
}
