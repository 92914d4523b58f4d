package org.jalrenor.access.server.service.configuration;

import lombok.Value;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;

/**
 * What a configuration listener is handed: the configuration as it is after the change.
 */
@Value
public class ConfigurationDiff {
    AccessConfiguration newConfiguration;
}
