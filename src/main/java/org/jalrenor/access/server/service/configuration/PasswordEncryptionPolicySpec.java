package org.jalrenor.access.server.service.configuration;

import lombok.Builder;
import lombok.Value;

/**
 * Whether clients may, must or may not send passwords encrypted.
 */
@Value
@Builder
public class PasswordEncryptionPolicySpec {

    String passwordEncryption;
}
