package org.jalrenor.access.server.service.secrets;

import lombok.Value;

/**
 * The outcome of a connection test to a Vault server, with what went wrong.
 */
@Value
public class VaultTestConnectionResult {
    Status result;
    String message;

    public enum Status {
        SUCCESS,
        /**
         * The configuration lacks what the login needs.
         */
        INVALID_CONFIGURATION,
        /**
         * The server could not be reached.
         */
        CONNECTION_FAILED,
        /**
         * The server refused the credentials.
         */
        AUTHENTICATION_FAILED,
        UNEXPECTED_ERROR
    }
}
