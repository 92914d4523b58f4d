package org.jalrenor.access.multitenant;

import org.springframework.stereotype.Service;

/**
 * This server runs self-hosted, with a single tenant.
 */
@Service
public class MultiTenantService {

    public boolean isEnabled() {
        return false;
    }
}
