package org.jalrenor.access.server.service.security;

import java.util.function.UnaryOperator;

/**
 * A store that keeps secrets encrypted with the master key, through {@link CryptoService}, which
 * encrypts or decrypts them all at once.
 */
public interface EncryptedSecretsStore {

    /**
     * Replaces each stored secret with the function's value of it.
     */
    void updateSecrets(UnaryOperator<String> update);
}
