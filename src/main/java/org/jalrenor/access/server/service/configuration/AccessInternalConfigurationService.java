package org.jalrenor.access.server.service.configuration;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.springframework.stereotype.Service;

@Service
public class AccessInternalConfigurationService {

    private final AccessConfiguration configuration;

    public AccessInternalConfigurationService(AccessConfiguration configuration) {
        this.configuration = configuration;
    }

    public AccessConfiguration getConfiguration() {
        return configuration;
    }
}
