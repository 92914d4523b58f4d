/*
 * Checks the certificate endpoints over HTTP through the base class's call helper. The root
 * certificate must verify tokens the server signs, and its PEM form must carry the same
 * certificate. Files placed in the home folder's trusted directory must be listed and deletable.
 * The CA certificate and trusted-file endpoints must refuse a plain user.
 */
package org.jalrenor.access.server.rest.resource.cert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;

import org.jalrenor.access.server.AccessServerTestBase;
import org.junit.jupiter.api.Test;

class CertResourceTest extends AccessServerTestBase {

    /**
     * Parses Base64 DER. The MIME decoder skips characters outside the Base64 alphabet, so the
     * newlines left in a PEM body once its marker lines are removed do not break decoding.
     */
    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
    }

    @Test
    void rootIsTheCertificateOfTheTokenSigningKey() throws Exception {
        Answer root = call("GET", "/v1/cert/root", null);
        assertEquals(200, root.status(), root.body());
        X509Certificate certificate = certificate(root.body());
        String token = tokenOf("admin", "password", "{}");
        // A fresh token's signature checks out under the root certificate's public key, so that
        // certificate carries the token-signing key. The cast fails if the key is not RSA.
        assertTrue(SignedJWT.parse(token).verify(new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey())));

        String formatted = call("GET", "/v1/cert/root?formatted=true", null).body();
        assertTrue(formatted.startsWith("-----BEGIN CERTIFICATE-----\n") && formatted.endsWith("\n-----END CERTIFICATE-----"), formatted);
        // Stripping both marker lines must give back a certificate equal to the unformatted one.
        assertEquals(certificate, certificate(formatted.replaceAll("-----[A-Z ]+-----", "")));
    }

    @Test
    void trustedCertificatesOfTheHomeFolderAreListedAndDeleted() throws Exception {
        String[] admin = bearer(tokenOf("admin", "password", "{}"));
        String root = call("GET", "/v1/cert/root?formatted=true", null).body();
        Path trusted = HOME.resolve("etc/security/trusted");
        Files.createDirectories(trusted);
        // The root certificate itself is written as the peer file, so the file holds a valid
        // certificate.
        Files.writeString(trusted.resolve("cert-test-peer.pem"), root, StandardCharsets.US_ASCII);

        assertTrue(call("GET", "/v1/cert/trusted", null, admin).json().toString().contains("\"cert-test-peer.pem\""));
        JsonNode tokenTrusted = call("GET", "/v1/cert/token_trusted_certs", null).json();
        assertTrue(tokenTrusted.size() >= 2, tokenTrusted.toString());
        // The first entry of the token-trusted list must be the plain root body.
        assertEquals(call("GET", "/v1/cert/root", null).body(), tokenTrusted.get(0).asText());

        assertEquals(200, call("DELETE", "/v1/cert/trusted/cert-test-peer.pem", null, admin).status());
        // The file is gone after the first delete, so a second delete of the same name answers
        // 404.
        assertEquals(404, call("DELETE", "/v1/cert/trusted/cert-test-peer.pem", null, admin).status());
    }

    @Test
    void caCertificateAndTrustedFilesAreForAdminsOnly() throws Exception {
        Answer ca = call("GET", "/v1/cert/ca", null, bearer(tokenOf("admin", "password", "{}")));
        assertEquals(200, ca.status(), ca.body());
        // getBasicConstraints returns -1 for a non-CA certificate and the path length otherwise,
        // so zero or more marks a CA certificate.
        assertTrue(certificate(ca.body()).getBasicConstraints() >= 0);

        createUser("cert-carl", "Carl-pass1");
        String[] carl = bearer(tokenOf("cert-carl", "Carl-pass1", "{}"));
        assertEquals(403, call("GET", "/v1/cert/ca", null, carl).status());
        assertEquals(403, call("GET", "/v1/cert/trusted", null, carl).status());
        assertEquals(403, call("DELETE", "/v1/cert/trusted/any.pem", null, carl).status());
    }
}
