/*
 * Unchecked wrapper for a certificate encoding failure; it keeps only the cause.
 */
package org.jalrenor.access.server.exception;

public class AccessCertificateEncodingException extends RuntimeException {

    public AccessCertificateEncodingException(Throwable cause) {
        super(cause);
    }
}
