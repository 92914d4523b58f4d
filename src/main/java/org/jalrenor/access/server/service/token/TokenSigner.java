/*
 * Holds one RSA key, read at construction from token-signing.jwk in the home security folder
 * through readOrCreate, with generateKey supplying new key JSON. Every RS256 signature and check
 * uses that key. sign puts the key id in the header, and verify accepts a token only when the
 * header names RS256 and the signature checks out against the public part.
 */
package org.jalrenor.access.server.service.token;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.springframework.stereotype.Component;

/**
 * Signs the server's tokens (RS256) with the key kept in the home folder, and checks their
 * signatures.
 */
@Component
public class TokenSigner {

    private final RSAKey key;

    public TokenSigner(InternalAccessHome home) throws ParseException {
        this.key = RSAKey.parse(home.readOrCreate(home.getSecurityDir().resolve("token-signing.jwk"), TokenSigner::generateKey));
    }

    public SignedJWT sign(JWTClaimsSet claims) {
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
            jwt.sign(new RSASSASigner(key));
            return jwt;
        } catch (JOSEException e) {
            // A signing failure becomes an unchecked exception, so createToken needs no handling
            // for it.
            throw new IllegalStateException("Could not sign token", e);
        }
    }

    /**
     * The signing key, public and private parts.
     */
    public RSAKey getKey() {
        return key;
    }

    public boolean verify(SignedJWT jwt) {
        try {
            // A header naming any other algorithm is rejected without verifying the signature, and
            // a verification error counts as not valid.
            return JWSAlgorithm.RS256.equals(jwt.getHeader().getAlgorithm()) && jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()));
        } catch (JOSEException e) {
            return false;
        }
    }

    private static String generateKey() {
        try {
            // The key is 2048-bit, its id is derived from its thumbprint, and it is returned as
            // JSON text, private part included.
            return new RSAKeyGenerator(2048).keyIDFromThumbprint(true).generate().toJSONString();
        } catch (JOSEException e) {
            throw new IllegalStateException("Could not create the token signing key", e);
        }
    }
}
