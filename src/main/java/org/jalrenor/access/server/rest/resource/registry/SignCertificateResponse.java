/*
 * Immutable JSON response carrying the Base64-encoded PEM certificate under the snake_case key
 * signed_certificate.
 */
package org.jalrenor.access.server.rest.resource.registry;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Value;

@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SignCertificateResponse {
    String signedCertificate;
}
