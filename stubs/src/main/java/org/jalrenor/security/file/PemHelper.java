// Stand-in for the maker's shared library class of the same name (not served by any registry): called members only.
package org.jalrenor.security.file;

import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;

public final class PemHelper {

    private PemHelper() {
    }

    /**
     * The certificate as PEM text: its DER bytes in Base64, 64 characters a line, between the
     * BEGIN and END CERTIFICATE lines, ending with a newline.
     */
    public static String certificateAsPemString(Certificate certificate) throws CertificateEncodingException {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }
}
