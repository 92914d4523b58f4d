package org.jalrenor.access.server.rest.resource.tokens;

import lombok.Data;

/**
 * Serialized as {"token": ...}: an access or reference token value.
 */
@Data
public class RevokeTokenRequest {
    private String token;
}
