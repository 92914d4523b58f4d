package org.jalrenor.access.server.service.auth.oidc;

import lombok.Getter;

/**
 * The services a UI user picks for an identity mapping's token, and the audience each stands for.
 */
@Getter
public enum ServiceMapping {
    ACCESS("access", "access@*"),
    ROUTER("router", "router@*"),
    ARTIFACTS("artifacts", "artifacts@*");

    private final String product;
    private final String audience;

    ServiceMapping(String product, String audience) {
        this.product = product;
        this.audience = audience;
    }
}
