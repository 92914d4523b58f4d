package org.jalrenor.access.server.service.security;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.stereotype.Service;

/**
 * Encrypts and decrypts stored secrets (passwords of integrations) with the master key of the home
 * folder. Both directions leave a value alone that is already in the wanted form.
 */
@Service
public class CryptoService {

    private final EncryptionWrapperService encryptionWrapperService;

    public CryptoService(EncryptionWrapperService encryptionWrapperService) {
        this.encryptionWrapperService = encryptionWrapperService;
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
