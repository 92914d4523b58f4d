package org.jalrenor.access.server.service.auth.multifactor;

import lombok.Value;

/**
 * A new enrollment: the shared key (Base32) and the otpauth URI that a barcode shows.
 */
@Value
public class UserEnrollData {
    String key;
    String barcode;
}
