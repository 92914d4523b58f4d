/*
 * Serves certificates as text under /v1/cert. The token issuer certificate and the trusted token
 * certificates are returned without an assertAdmin call. Reading the CA certificate, listing
 * trusted certificate file names and deleting one all call assertAdmin first. Each certificate
 * goes through encodeToString, which gives either one line of Base64 over the DER bytes or a
 * PEM-style block. An encoding failure on a single-certificate endpoint becomes
 * AccessCertificateEncodingException, while the list endpoint logs the failure and skips that
 * certificate.
 */
package org.jalrenor.access.server.rest.resource.cert;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.AccessCertificateEncodingException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Path("/v1/cert")
public class CertResource {

    private final CertificateService certificateService;
    private final AuthorizationService authorizationService;

    private static final String CERTIFICATE_PREFIX = "-----BEGIN CERTIFICATE-----\n";
    private static final String CERTIFICATE_SUFFIX = "\n-----END CERTIFICATE-----";
    /**
     * Each Base64 line in a formatted certificate holds 64 characters, the line width PEM blocks
     * use.
     */
    private static final int CERTIFICATE_LINE_LENGTH = 64;

    @Autowired
    public CertResource(CertificateService certificateService, AuthorizationService authorizationService) {
        this.certificateService = certificateService;
        this.authorizationService = authorizationService;
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("root")
    public String getRootCertificate(@QueryParam("formatted") boolean formatted) {
        // The formatted flag is false when the query parameter is absent, so the plain Base64 form
        // is the default.
        try {
            Certificate certificate = certificateService.getTokenIssuerCertificate();
            return encodeToString(certificate, formatted);
        } catch (CertificateEncodingException e) {
            log.trace("Error while getting root certificate: {}", e.getMessage());
            throw newCertificateEncodingError(e);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("token_trusted_certs")
    public List<String> getTokenTrustedCertificates(@QueryParam("formatted") boolean formatted) {
        List<Certificate> trustedCertificates = certificateService.getTrustedCertificates();
        // A certificate that fails to encode is left out, so the result can be shorter than the
        // trusted list; the others keep their order.
        List<String> certStrings = new ArrayList<>(trustedCertificates.size());
        for (Certificate certificate : trustedCertificates) {
            try {
                certStrings.add(encodeToString(certificate, formatted));
            } catch (CertificateEncodingException e) {
                log.info("Error while getting trusted certificate: {}", e.getMessage());
            }
        }
        return certStrings;
    }

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Path("ca")
    public String getCACertificate() {
        // The admin check runs before the CA certificate is read, and this endpoint always returns
        // the unformatted single-line form.
        authorizationService.assertAdmin();
        Certificate certificate = certificateService.getCACertificate();
        try {
            return encodeToString(certificate, false);
        } catch (CertificateEncodingException e) {
            log.trace("Error while getting ca certificate: {}", e.getMessage());
            throw newCertificateEncodingError(e);
        }
    }

    /**
     * getEncoded gives the DER bytes. In formatted mode the MIME encoder breaks lines with "\n"
     * and adds none at the end, so the suffix supplies the final newline. A 1000-byte certificate
     * gives 1336 Base64 characters, which become 20 lines of 64 and a last line of 56.
     */
    private static String encodeToString(Certificate cert, boolean formatted) throws CertificateEncodingException {
        byte[] certificateBytes = cert.getEncoded();
        if(formatted) {
            return CERTIFICATE_PREFIX
                    + Base64.getMimeEncoder(CERTIFICATE_LINE_LENGTH, "\n".getBytes()).encodeToString(certificateBytes)
                    + CERTIFICATE_SUFFIX;
        } else {
            // The basic encoder inserts no line breaks.
            return Base64.getEncoder().encodeToString(certificateBytes);
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("trusted")
    public List<String> getTrustedCertificateFilenames() {
        authorizationService.assertAdmin();
        return certificateService.getTrustedTokenIssuerCertFileNames();
    }

    @DELETE
    @Path("trusted/{fileName}")
    public Response deleteTrustedCertificateByFilename(@PathParam("fileName") String fileName) {
        authorizationService.assertAdmin();
        // A false return from the service means no file matched the name, and this is reported as
        // NotFoundException rather than a failed response.
        if (certificateService.deleteTrustedByFileName(fileName)) {
            return Response.ok().build();
        }
        throw new NotFoundException("Cannot find certificate");
    }

    /**
     * Wraps the cause so callers get the application's own exception type.
     */
    private AccessCertificateEncodingException newCertificateEncodingError(Exception exception) {
        return new AccessCertificateEncodingException(exception);
    }
}
