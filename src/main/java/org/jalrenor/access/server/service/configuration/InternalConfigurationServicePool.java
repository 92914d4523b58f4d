/*
 * Holds the one internal configuration service Spring injects, and hands out either the service
 * itself or its system configuration.
 */
package org.jalrenor.access.server.service.configuration;

import org.springframework.stereotype.Service;

/**
 * The server's configuration. The server runs self-hosted: isSaas is always false.
 */
@Service
public class InternalConfigurationServicePool {

    private final AccessInternalConfigurationService internalConfigurationService;

    public InternalConfigurationServicePool(AccessInternalConfigurationService internalConfigurationService) {
        this.internalConfigurationService = internalConfigurationService;
    }

    public AccessInternalConfigurationService getInternalConfigurationService() {
        return internalConfigurationService;
    }

    public SystemConfiguration getSystemConfiguration() {
        // Asks the service each time rather than keeping a copy, so callers see what the service
        // currently returns.
        return internalConfigurationService.getSystemConfiguration();
    }
}
