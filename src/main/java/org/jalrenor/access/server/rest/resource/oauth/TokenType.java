package org.jalrenor.access.server.rest.resource.oauth;

import java.util.Arrays;

/**
 * The token types of the OAuth endpoints (RFC 7009 token_type_hint values).
 */
public enum TokenType {
    AccessToken("access_token"),
    RefreshToken("refresh_token");

    private final String signature;

    TokenType(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * The type of this signature, or null for one this server does not know: a revoke hint is only
     * a hint (RFC 7009), so an unknown one does not fail the request.
     */
    public static TokenType fromSignature(String signature) {
        return Arrays.stream(values()).filter(type -> type.signature.equalsIgnoreCase(signature)).findFirst().orElse(null);
    }
}
