package org.jalrenor.access.rest.user;

import lombok.Builder;
import lombok.Value;

/**
 * The secret key of a new multi-factor enrolment and its barcode.
 */
@Value
@Builder
public class EnrollUserResponse {

    String key;
    String barcode;
}
