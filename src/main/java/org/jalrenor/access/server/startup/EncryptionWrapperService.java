package org.jalrenor.access.server.startup;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.Value;

import org.jalrenor.access.server.home.InternalAccessHome;
import org.springframework.stereotype.Service;

/**
 * Encrypts stored secrets with the master key of the home folder (AES-GCM). An encrypted value is
 * {@code ENC:} followed by the Base64 of the IV and the cipher text.
 */
@Service
public class EncryptionWrapperService {

    private final EncryptionWrapper masterEncryptionWrapper;

    public EncryptionWrapperService(InternalAccessHome home) {
        this.masterEncryptionWrapper = new EncryptionWrapper(new SecretKeySpec(HexFormat.of().parseHex(home.getMasterKey()), "AES"));
    }

    public EncryptionWrapper getMasterEncryptionWrapper() {
        return masterEncryptionWrapper;
    }

    public static final class EncryptionWrapper {
        private static final String PREFIX = "ENC:";
        private static final int IV_LENGTH = 12;

        private final SecretKeySpec key;
        private final SecureRandom random = new SecureRandom();

        private EncryptionWrapper(SecretKeySpec key) {
            this.key = key;
        }

        public String encrypt(String value) {
            try {
                byte[] iv = new byte[IV_LENGTH];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
                byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
                return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Could not encrypt", e);
            }
        }

        /**
         * Encrypts a value that is not encrypted yet; an encrypted one is returned as it is.
         */
        public String encryptIfNeeded(String value) {
            return value == null || value.startsWith(PREFIX) ? value : encrypt(value);
        }

        /**
         * Decrypts a value encrypted here; any other value is returned as it is.
         *
         * @throws IllegalArgumentException when an encrypted value does not decrypt with this key
         */
        public DecryptionResult decryptIfNeeded(String value) {
            if (value == null || !value.startsWith(PREFIX)) {
                return new DecryptionResult(value);
            }
            try {
                byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
                return new DecryptionResult(new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8));
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalArgumentException("Could not decrypt value", e);
            }
        }
    }

    @Value
    public static class DecryptionResult {
        String decryptedData;
    }
}
