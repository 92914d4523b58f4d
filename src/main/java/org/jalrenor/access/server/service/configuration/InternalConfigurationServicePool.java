package org.jalrenor.access.server.service.configuration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The server's configuration. The server runs self-hosted: isSaas is always false.
 */
@Service
public class InternalConfigurationServicePool {

    private final SystemConfiguration systemConfiguration;
    private final AccessInternalConfigurationService internalConfigurationService;

    public InternalConfigurationServicePool(@Value("${access.entitlements.new-flow:false}") boolean newEntitlementFlow,
                                            AccessInternalConfigurationService internalConfigurationService) {
        this.systemConfiguration = new SystemConfiguration(false, newEntitlementFlow);
        this.internalConfigurationService = internalConfigurationService;
    }

    public AccessInternalConfigurationService getInternalConfigurationService() {
        return internalConfigurationService;
    }

    public SystemConfiguration getSystemConfiguration() {
        return systemConfiguration;
    }
}
