package org.jalrenor.access.server.rest.exception;

import java.text.MessageFormat;

import javax.annotation.Nullable;
import jakarta.ws.rs.core.Response;

/**
 * This exception class represents a token request that is denied for a reason that can be described by one of
 * the error codes of {@link TokenResponseErrorCode} and an optional additional description.
 */
public class TokenRequestException extends RuntimeException {

    /**
     * MessageFormat pattern: {0} is the status code and {1} the reason phrase, so 400 gives "HTTP
     * 400 Bad Request".
     */
    private static final String DEFAULT_MESSAGE = "HTTP {0} {1}";

    private final TokenResponseErrorCode errorCode;
    /**
     * Null means no extra description.
     */
    @Nullable
    private final String errorDescription;

    public TokenRequestException(TokenResponseErrorCode errorCode, @Nullable String errorDescription) {
        super(calculateMessage(errorCode));
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    /**
     * The message comes only from the error code's HTTP status; the description is kept apart and
     * never appears in getMessage(). The code must be one Response.Status knows, because
     * fromStatusCode returns null otherwise.
     */
    private static String calculateMessage(TokenResponseErrorCode errorCode) {
        final Response.Status statusInfo = Response.Status.fromStatusCode(errorCode.getResponseCode());
        return MessageFormat.format(DEFAULT_MESSAGE, statusInfo.getStatusCode(), statusInfo.getReasonPhrase());
    }

    public TokenResponseErrorCode getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorDescription() {
        return errorDescription;
    }
}
