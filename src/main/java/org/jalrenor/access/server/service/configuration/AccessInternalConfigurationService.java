package org.jalrenor.access.server.service.configuration;

import java.util.function.UnaryOperator;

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

    /**
     * Applies the change to the configuration, one change at a time.
     */
    public synchronized AccessConfiguration atomicUpdateConfiguration(UnaryOperator<AccessConfiguration> update) {
        return update.apply(configuration);
    }
}
