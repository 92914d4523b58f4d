package org.jalrenor.access.token;

import java.util.regex.Pattern;

import org.jalrenor.access.token.exception.TokenParseException;

public final class AccessAuthenticationResolver {

    /**
     * Reference tokens are 64 hex characters.
     */
    private static final Pattern REFERENCE_TOKEN = Pattern.compile("[0-9a-f]{64}");

    private AccessAuthenticationResolver() {
    }

    /**
     * What kind of token the value is by its form; anything else (a password) is NOT_VALID_TOKEN.
     */
    public static AccessTokenType getAccessTokenType(String value) {
        if (value == null) {
            return AccessTokenType.NOT_VALID_TOKEN;
        }
        if (REFERENCE_TOKEN.matcher(value).matches()) {
            return AccessTokenType.REFERENCE_TOKEN;
        }
        try {
            JwtAccessTokenImpl.parseTokenValue(value);
            return AccessTokenType.ACCESS_TOKEN;
        } catch (TokenParseException e) {
            return AccessTokenType.NOT_VALID_TOKEN;
        }
    }
}
