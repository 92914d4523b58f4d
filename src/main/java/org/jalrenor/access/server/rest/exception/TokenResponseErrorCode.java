/*
 * Pairs each OAuth token-endpoint error code with the HTTP status and error string sent for it;
 * all three constants defined here answer with 400.
 */
package org.jalrenor.access.server.rest.exception;

/**
 * The token endpoint's error codes (RFC 6749 section 5.2), each with its HTTP status.
 */
public enum TokenResponseErrorCode {
    InvalidRequest(400, "invalid_request"),
    InvalidScope(400, "invalid_scope"),
    UnsupportedGrantType(400, "unsupported_grant_type");

    private final int responseCode;
    private final String errorMessage;

    TokenResponseErrorCode(int responseCode, String errorMessage) {
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * The RFC's machine-readable error code, such as invalid_scope, not a human-readable
     * description.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
