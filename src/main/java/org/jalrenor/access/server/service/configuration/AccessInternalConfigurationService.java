package org.jalrenor.access.server.service.configuration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.config.mutable.MutableAccessConfiguration;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AccessInternalConfigurationService {

    private final AccessConfiguration configuration;
    private final SystemConfiguration systemConfiguration;
    private final List<Consumer<ConfigurationDiff>> listeners = new CopyOnWriteArrayList<>();

    /**
     * The server runs self-hosted: isSaas and subscriptionTrial are always false.
     */
    public AccessInternalConfigurationService(AccessConfiguration configuration,
                                              @Value("${access.entitlements.new-flow:false}") boolean newEntitlementFlow) {
        this.configuration = configuration;
        this.systemConfiguration = new SystemConfiguration(false, newEntitlementFlow, false);
    }

    public SystemConfiguration getSystemConfiguration() {
        return systemConfiguration;
    }

    public AccessConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Applies the change to the configuration, in place and one change at a time, and answers the
     * configuration.
     */
    public synchronized AccessConfiguration atomicUpdateConfiguration(Function<AccessConfiguration, ? extends MutableAccessConfiguration> update) {
        update.apply(configuration);
        listeners.forEach(listener -> listener.accept(new ConfigurationDiff(configuration)));
        return configuration;
    }

    /**
     * Runs the listener with the configuration now, and again after each update.
     *
     * @param key the configuration value the listener reads
     */
    public void registerAndExecute(AccessConfigurationKey key, Consumer<ConfigurationDiff> listener) {
        listener.accept(new ConfigurationDiff(configuration));
        listeners.add(listener);
    }
}
