package org.jalrenor.access.server.service.security;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

/**
 * Encrypts and decrypts stored secrets (passwords of integrations) with the master key of the home
 * folder. Both directions leave a value alone that is already in the wanted form.
 */
@Slf4j
@Service
public class CryptoService {

    private final EncryptionWrapperService encryptionWrapperService;
    private final ObjectProvider<EncryptedSecretsStore> secretsStores;

    public CryptoService(EncryptionWrapperService encryptionWrapperService, ObjectProvider<EncryptedSecretsStore> secretsStores) {
        this.encryptionWrapperService = encryptionWrapperService;
        this.secretsStores = secretsStores;
    }

    /**
     * Encrypts the secrets of every store that are in clear.
     */
    public void encryptSystem() {
        secretsStores.orderedStream().forEach(store -> store.updateSecrets(this::encryptIfNeeded));
        log.info("Encrypted the stored secrets");
    }

    /**
     * Stores the secrets of every store in clear; they are encrypted again by
     * {@link #encryptSystem()}, or one by one when changed.
     */
    public void decryptSystem() {
        secretsStores.orderedStream().forEach(store -> store.updateSecrets(this::decryptIfNeeded));
        log.info("Decrypted the stored secrets");
    }

    /**
     * The value encrypted with the master key; a blank value, or one already encrypted, as it is.
     */
    public String encryptIfNeeded(String value) {
        if (StringUtils.isBlank(value) || isEncrypted(value)) {
            return value;
        }
        return encryptionWrapperService.getMasterEncryptionWrapper().encrypt(value);
    }

    /**
     * The clear value of a value encrypted with the master key; any other value as it is.
     *
     * @throws IllegalArgumentException when an encrypted value does not decrypt with the master key
     */
    public String decryptIfNeeded(String value) {
        return encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(value).getDecryptedData();
    }

    /**
     * A value in the encrypted form, also one that this master key cannot decrypt.
     */
    private boolean isEncrypted(String value) {
        try {
            return !value.equals(decryptIfNeeded(value));
        } catch (IllegalArgumentException e) {
            return true;
        }
    }
}
