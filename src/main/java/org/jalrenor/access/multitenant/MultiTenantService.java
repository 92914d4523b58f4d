package org.jalrenor.access.multitenant;

import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * This server runs self-hosted, with a single tenant.
 */
@Service
public class MultiTenantService {

    public boolean isEnabled() {
        return false;
    }

    /**
     * The tenant of the request; there is none with a single tenant.
     */
    public Optional<String> getOptionalTenantContext() {
        return Optional.empty();
    }

    /**
     * The id of the request's tenant; null with a single tenant.
     */
    public String getTenantId() {
        return getOptionalTenantContext().orElse(null);
    }
}
