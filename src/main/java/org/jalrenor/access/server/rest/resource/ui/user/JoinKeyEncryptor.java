/*
 * Turns strings into hex-encoded AES-CBC ciphertext and back, using a key and IV cut from the
 * value the registry verification context returns. Spring calls init after construction, and the
 * joinKeyAccess bean is created first. encrypt and decrypt both read the key and IV fields that
 * init fills, so init must have run before either is used.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.service.registry.RegistryVerificationContext;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Simple AES-CBC encryptor with key and IV derived from the join key.
 */
@Component
@DependsOn("joinKeyAccess")
public class JoinKeyEncryptor {

    private final RegistryVerificationContext registryVerificationContext;
    private SecretKey keySpec;
    private IvParameterSpec ivParameterSpec;

    public JoinKeyEncryptor(RegistryVerificationContext registryVerificationContext) {
        this.registryVerificationContext = registryVerificationContext;
    }

    @PostConstruct
    public void init() {
        String joinKey = registryVerificationContext.getTokenSignatureVerifier();
        // The value must be at least 32 characters long, or substring throws and init fails; its
        // first 32 characters, as UTF-8 bytes, form the AES key.
        keySpec = new SecretKeySpec(joinKey.substring(0, 32).getBytes(StandardCharsets.UTF_8), "AES");
        // The IV is built from the first 16 characters of the same value.
        ivParameterSpec = new IvParameterSpec(joinKey.substring(0, 16).getBytes(StandardCharsets.UTF_8));
    }

    public String encrypt(@Nonnull String plainText) {
        try {
            // A new Cipher is made per call because Cipher instances hold state and are not
            // thread-safe, so concurrent callers can share this bean.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            // PKCS5 padding fills up to whole 16-byte blocks, so a 5-byte input gives 16 bytes, or
            // 32 hex characters.
            return Hex.toHexString(encrypted);
        } catch (Exception e) {
            throw new BadRequestException("Could not encrypt value", e);
        }
    }

    public String decrypt(@Nonnull String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
            // Malformed hex or bad padding after decryption lands in the catch and surfaces as a
            // BadRequestException.
            byte[] decrypted = cipher.doFinal(Hex.decode(cipherText));
            return new String(decrypted);
        } catch (Exception e) {
            throw new BadRequestException("Could not decrypt value", e);
        }
    }
}
