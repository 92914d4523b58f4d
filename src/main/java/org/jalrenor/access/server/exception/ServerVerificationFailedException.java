/*
 * Unchecked, message only; it has no cause constructor, so underlying errors are lost.
 */
package org.jalrenor.access.server.exception;

public class ServerVerificationFailedException extends RuntimeException {

    public ServerVerificationFailedException(String message) {
        super(message);
    }
}
