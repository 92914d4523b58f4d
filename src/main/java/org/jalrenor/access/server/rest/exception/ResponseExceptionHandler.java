/*
 * Spring MVC advice that turns authentication failures and not-found errors into JSON ErrorsModel
 * responses. Each authentication handler picks a code and detail text, builds the body through
 * getAuthErrorsModel and hands it, with a fresh header set, to the inherited
 * handleExceptionInternal, which builds the final ResponseEntity. Every authentication handler
 * sets status 401, while the body code differs per case. Not-found errors arrive through
 * overridden base-class hooks and go through handleNotFound, which derives code, message and
 * detail from the status and the servlet error attribute.
 */
package org.jalrenor.access.server.rest.exception;

import jakarta.annotation.Nullable;
import jakarta.servlet.RequestDispatcher;

import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.UserTempLockedException;
import org.jalrenor.access.server.model.error.ErrorsModel;
import org.jalrenor.access.server.service.auth.exception.AwsInternalAuthenticationException;
import org.jalrenor.access.server.service.auth.exception.AwsServiceException;
import org.jalrenor.access.server.service.auth.exception.MultiFactorEnabledException;
import org.jalrenor.access.server.service.auth.exception.UiBlockedException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;
import org.springframework.web.servlet.resource.NoResourceFoundException;

@ControllerAdvice
@Slf4j
public class ResponseExceptionHandler extends ResponseEntityExceptionHandler {

    /**
     * Spring picks the handler whose declared type is nearest to the thrown exception, so the
     * subclasses handled below go to their own methods and any other AuthenticationException lands
     * here. The detail is fixed text, so the exception's message is not returned.
     */
    @ExceptionHandler(value = AuthenticationException.class)
    public final ResponseEntity<Object> handleAuthException(AuthenticationException ex, WebRequest request) {
        ErrorsModel errorsModel = getAuthErrorsModel("UNAUTHORIZED",
                "Request has failed. Due to incorrect username/password or locked user.");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = UserTempLockedException.class)
    public final ResponseEntity<Object> handleDetailedUserTempLockedException(final UserTempLockedException ex, WebRequest request) {
        // Logs the username and the seconds left from calcRemaining; the body code is
        // TOO_MANY_REQUESTS with the exception's message as detail, while the status is 401.
        log.warn("User {} is blocked due to incorrect login for {} second(s)", ex.getUsername(), ex.calcRemaining());
        ErrorsModel errorsModel = getAuthErrorsModel("TOO_MANY_REQUESTS", ex.getMessage());
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    /**
     * Both types share this handler and, unlike the catch-all, pass their own message through as
     * the detail.
     */
    @ExceptionHandler(value = {UiBlockedException.class, MultiFactorEnabledException.class})
    public final ResponseEntity<Object> handleDetailedAuthException(final AuthenticationException ex, WebRequest request) {
        ErrorsModel errorsModel = getAuthErrorsModel("UNAUTHORIZED", ex.getMessage());
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = CredentialsExpiredException.class)
    public final ResponseEntity<Object> handleCredentialsExpiredAuthException(final AuthenticationException ex, WebRequest request) {
        // PASSWORD_EXPIRED is what separates this case from a wrong password in the response,
        // since the status is 401 here as well.
        ErrorsModel errorsModel = getAuthErrorsModel("PASSWORD_EXPIRED", "Password has expired");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = {Saml2AuthenticationException.class})
    public final ResponseEntity<Object> handleSamlAuthException(AuthenticationException ex, WebRequest request) {
        ErrorsModel errorsModel = getAuthErrorsModel("UNAUTHORIZED", "Saml request has failed");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = {AwsServiceException.class})
    public final ResponseEntity<Object> handleAwsAuthException(AuthenticationException ex, WebRequest request) {
        ErrorsModel errorsModel = getAuthErrorsModel("UNAUTHORIZED", "Aws request has failed");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @ExceptionHandler(value = {AwsInternalAuthenticationException.class})
    public final ResponseEntity<Object> handleAwsInternalAuthException(AuthenticationException ex, WebRequest request) {
        // Same detail as the Aws service handler but with body code FORBIDDEN; the HTTP status
        // stays 401.
        ErrorsModel errorsModel = getAuthErrorsModel("FORBIDDEN", "Aws request has failed");
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), HttpStatus.UNAUTHORIZED, request);
    }

    @Override
    public final ResponseEntity<Object> handleNoResourceFoundException(NoResourceFoundException ex,
            HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        // The headers and status passed in are ignored; the exception's own status code drives
        // both body and response.
        return handleNotFound(ex.getStatusCode(), ex, request);
    }

    @Override
    public final ResponseEntity<Object> handleNoHandlerFoundException(NoHandlerFoundException ex,
            HttpHeaders headers, HttpStatusCode status, WebRequest request) {
        return handleNotFound(ex.getStatusCode(), ex, request);
    }

    @Nullable
    private ResponseEntity<Object> handleNotFound(HttpStatusCode statusCode, Exception ex, WebRequest request) {
        // Scope 0 is request scope, where the servlet error message is read from; for 404 the body
        // becomes code NOT_FOUND and message HTTP 404 Not Found. HttpStatus.valueOf throws
        // IllegalArgumentException for a numeric code with no HttpStatus constant.
        var errorsModel = generateErrorModel(key -> request.getAttribute(key, 0),
                HttpStatus.valueOf(statusCode.value()));
        return handleExceptionInternal(ex, errorsModel, getHttpHeaders(), statusCode, request);
    }

    /**
     * Built anew per call; the Basic WWW-Authenticate challenge goes on not-found responses too.
     */
    private HttpHeaders getHttpHeaders() {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.add(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"JFrog\"");
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        return httpHeaders;
    }

    private ErrorsModel getAuthErrorsModel(String codeUnauthorized, String detail) {
        // Whatever code is passed, the message is always HTTP 401 Unauthorized; only code and
        // detail vary.
        return getGenericErrorsModel(codeUnauthorized, "HTTP 401 Unauthorized", detail);
    }

    /**
     * Takes attribute lookup as a function, so callers need no WebRequest. The code is the reason
     * phrase upper-cased with spaces turned into underscores: 401 gives UNAUTHORIZED and message
     * HTTP 401 Unauthorized. Detail stays null unless the servlet error-message attribute is set,
     * in which case its toString is used.
     */
    public static ErrorsModel generateErrorModel(Function<String, Object> getAttribute, HttpStatus httpStatus) {
        String code = httpStatus.getReasonPhrase().toUpperCase().replace(" ", "_");
        String message = "HTTP " + httpStatus.value() + " " + httpStatus.getReasonPhrase();
        String detail = null;
        Object errorMessageAttribute = getAttribute.apply(RequestDispatcher.ERROR_MESSAGE);
        if (errorMessageAttribute != null) {
            detail = errorMessageAttribute.toString();
        }
        return getGenericErrorsModel(code, message, detail);
    }

    private static ErrorsModel getGenericErrorsModel(String codeUnauthorized, String message,
            @Nullable String detail) {
        return ErrorsModel.builder().error(codeUnauthorized, message, detail).build();
    }
}
