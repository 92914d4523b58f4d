/*
 * Turns authentication failures thrown while a Spring MVC request is handled into HTTP 401
 * responses with a JSON error body and a Basic challenge header. The three handlers differ only in
 * the error code and message they choose. All of them share the header and body builders below and
 * pass the result to the base class's handleExceptionInternal. When an exception matches more than
 * one handler, Spring picks the handler declared for the closest type. So
 * CredentialsExpiredException gets PASSWORD_EXPIRED rather than the generic text.
 */
package org.jalrenor.access.server.rest.exception;

import org.jalrenor.access.server.exception.UserTempLockedException;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class AuthenticationExceptionHandler extends ResponseEntityExceptionHandler {

    @ExceptionHandler(value = {AuthenticationException.class})
    public final ResponseEntity<Object> handleAuthException(AuthenticationException ex, WebRequest request) {
        // A fixed message is used so the client cannot tell wrong credentials apart from a locked
        // user.
        ErrorsModel errorsModel = getErrorsModel("UNAUTHORIZED",
                "Request has failed. Due to incorrect username/password or locked user.");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = {UserTempLockedException.class, UiBlockedException.class})
    public final ResponseEntity<Object> handleDetailedAuthException(AuthenticationException ex, WebRequest request) {
        // Unlike the generic handler, this one passes the exception's own message straight into
        // the response body.
        ErrorsModel errorsModel = getErrorsModel("UNAUTHORIZED", ex.getMessage());
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = {CredentialsExpiredException.class})
    public final ResponseEntity<Object> handleCredentialsExpiredAuthException(AuthenticationException ex, WebRequest request) {
        ErrorsModel errorsModel = getErrorsModel("PASSWORD_EXPIRED", "Password has expired");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    private HttpHeaders getHttpHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        // A Basic challenge header is sent on every response here, including the expired-password
        // one.
        httpHeaders.add(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"JFrog\"");
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        return httpHeaders;
    }

    /**
     * The first argument becomes the error code, despite its name (for example
     * "PASSWORD_EXPIRED"). The status text stays "HTTP 401 Unauthorized" because every handler
     * here replies 401.
     */
    private ErrorsModel getErrorsModel(final String codeUnauthorized, final String message) {
        return ErrorsModel.builder()
                .error(codeUnauthorized, "HTTP 401 Unauthorized", message)
                .build();
    }
}
