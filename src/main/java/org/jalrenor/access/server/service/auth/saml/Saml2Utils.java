package org.jalrenor.access.server.service.auth.saml;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the X.509 certificates of SAML settings: PEM, or its bare Base64 body.
 */
@Slf4j
public final class Saml2Utils {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";
    private static final String END = "-----END CERTIFICATE-----";

    private Saml2Utils() {
    }

    /**
     * The certificate of the text, or null when the text is no X.509 certificate.
     */
    public static Certificate getCertificate(String certificate) {
        if (StringUtils.isBlank(certificate)) {
            return null;
        }
        String body = StringUtils.substringBefore(StringUtils.removeStart(certificate.trim(), BEGIN), END);
        try {
            byte[] der = Base64.getMimeDecoder().decode(body);
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.debug("Not an X.509 certificate: {}", e.getMessage());
            return null;
        }
    }

    /**
     * The certificate in PEM form.
     */
    public static String toPem(Certificate certificate) {
        try {
            return BEGIN + "\n" + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate.getEncoded()) + "\n" + END + "\n";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encode the certificate", e);
        }
    }
}
