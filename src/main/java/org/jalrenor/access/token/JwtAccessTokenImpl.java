/*
 * Wraps a signed JWT and reads the access-token claims from the claims set, which is taken once at
 * construction and kept. parseTokenValue is the only way to build one, and it turns every parse
 * failure into a TokenParseException. The getters then turn absent claims into an empty list, null
 * or zero, as each one shows.
 */
package org.jalrenor.access.token;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.jalrenor.access.token.exception.TokenParseException;

public final class JwtAccessTokenImpl implements JwtAccessToken {

    private final SignedJWT jwt;
    private final JWTClaimsSet claims;

    /**
     * getJWTClaimsSet throws ParseException when the payload is not a JSON claims set, so the
     * constructor passes that on for parseTokenValue to wrap.
     */
    private JwtAccessTokenImpl(SignedJWT jwt) throws ParseException {
        this.jwt = jwt;
        this.claims = jwt.getJWTClaimsSet();
    }

    /**
     * Reads the claims of a token value. The signature is not checked here.
     *
     * @throws TokenParseException when the value is not a signed JWT
     */
    public static JwtAccessTokenImpl parseTokenValue(String tokenValue) {
        try {
            return new JwtAccessTokenImpl(SignedJWT.parse(tokenValue));
        } catch (ParseException | RuntimeException e) {
            throw new TokenParseException("Invalid token", e);
        }
    }

    public SignedJWT getSignedJwt() {
        return jwt;
    }

    @Override
    public String getTokenValue() {
        return jwt.serialize();
    }

    @Override
    public String getTokenId() {
        return claims.getJWTID();
    }

    @Override
    public String getSubject() {
        return claims.getSubject();
    }

    @Override
    public String getIssuer() {
        return claims.getIssuer();
    }

    @Override
    public List<String> getScope() {
        Object scope = claims.getClaim("scp");
        // The scp claim is split on single spaces, so "read write" gives [read, write]; an absent
        // claim gives an empty list, never null.
        return scope == null ? List.of() : Arrays.asList(scope.toString().split(" "));
    }

    @Override
    public List<String> getAudience() {
        return claims.getAudience();
    }

    @Override
    public Long getExpirationTime() {
        Date expiration = claims.getExpirationTime();
        return expiration == null ? null : expiration.getTime();
    }

    @Override
    public long getIssuedAt() {
        // An absent iat claim reads as 0 rather than failing.
        return claims.getIssueTime() == null ? 0 : claims.getIssueTime().getTime();
    }

    @Override
    public String getExtension() {
        Object extension = claims.getClaim("ext");
        return extension == null ? null : extension.toString();
    }
}
