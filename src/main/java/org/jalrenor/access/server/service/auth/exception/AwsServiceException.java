/*
 * An authentication failure tied to an AWS service, carrying only a message.
 */
package org.jalrenor.access.server.service.auth.exception;

public class AwsServiceException extends org.springframework.security.core.AuthenticationException {

    public AwsServiceException(String message) {
        super(message);
    }
}
