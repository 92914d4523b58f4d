package org.jalrenor.access.common.token;

import lombok.Value;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * The outcome of a token check: the token when it was read, and why it failed otherwise.
 */
@Value
public class TokenVerifyResult {
    JwtAccessToken accessToken;
    boolean successful;
    String reason;
}
