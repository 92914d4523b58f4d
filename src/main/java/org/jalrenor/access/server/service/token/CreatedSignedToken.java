package org.jalrenor.access.server.service.token;

import lombok.Value;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * A token just issued, with the spec it was made from and its refresh and reference tokens (null
 * when not asked for).
 */
@Value
public class CreatedSignedToken {
    JwtAccessToken accessToken;
    TokenSpec tokenSpec;
    String refreshToken;
    String referenceToken;
}
