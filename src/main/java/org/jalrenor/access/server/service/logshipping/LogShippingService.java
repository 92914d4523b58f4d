/*
 * Holds the current log shipping configuration in an AtomicReference, so a set is seen by later
 * gets on any thread. getConfig is empty until a config is set.
 */
package org.jalrenor.access.server.service.logshipping;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.stereotype.Service;

/**
 * The log shipping configuration, kept in memory; none until one is set.
 */
@Service
public class LogShippingService {

    public static final LogShippingConfig DEFAULT_CONFIG = LogShippingConfig.builder().enabled(false).build();

    private final AtomicReference<LogShippingConfig> config = new AtomicReference<>();

    /**
     * Passing null clears the configuration, and getConfig is empty again.
     */
    public void setConfig(LogShippingConfig config) {
        this.config.set(config);
    }

    public Optional<LogShippingConfig> getConfig() {
        return Optional.ofNullable(config.get());
    }
}
