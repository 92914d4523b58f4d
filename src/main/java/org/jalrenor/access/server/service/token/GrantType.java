/*
 * Maps the grant_type value of a token request to one of three grant types by each constant's
 * signature.
 */
package org.jalrenor.access.server.service.token;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum GrantType {
    ClientCredentials("client_credentials"),
    RefreshToken("refresh_token"),
    AuthorizationCode("authorization_code");

    private final String signature;

    GrantType(String signature) {
        this.signature = signature;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * A blank grant type means client credentials.
     *
     * @throws UnsupportedGrantTypeException for any other unknown value
     */
    public static GrantType fromSignature(String signature) {
        // Blank covers null, empty and whitespace-only values, so a request without a grant_type
        // is handled as client credentials.
        if (StringUtils.isBlank(signature)) {
            return ClientCredentials;
        }
        // Matching ignores case, so "REFRESH_TOKEN" gives RefreshToken.
        return Arrays.stream(values()).filter(type -> type.signature.equalsIgnoreCase(signature)).findFirst()
                .orElseThrow(() -> new UnsupportedGrantTypeException("Unsupported grant type: " + signature));
    }
}
