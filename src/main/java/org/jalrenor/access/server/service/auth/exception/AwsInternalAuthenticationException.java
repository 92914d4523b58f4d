/*
 * An authentication failure raised for AWS internal authentication, carrying only a message.
 */
package org.jalrenor.access.server.service.auth.exception;

public class AwsInternalAuthenticationException extends org.springframework.security.core.AuthenticationException {

    public AwsInternalAuthenticationException(String message) {
        super(message);
    }
}
