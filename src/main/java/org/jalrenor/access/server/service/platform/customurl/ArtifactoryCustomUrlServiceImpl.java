package org.jalrenor.access.server.service.platform.customurl;

import java.util.Optional;

import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.springframework.stereotype.Service;

/**
 * Reads the custom base URL from the platform's configuration (the setting
 * {@code access.platform.custom-base-url}).
 */
@Service
public class ArtifactoryCustomUrlServiceImpl implements ArtifactoryCustomUrlService {

    private final ArtifactoryConfigurationClient configurationClient;

    public ArtifactoryCustomUrlServiceImpl(ArtifactoryConfigurationClient configurationClient) {
        this.configurationClient = configurationClient;
    }

    @Override
    public Optional<String> getCustomBaseUrl() {
        return configurationClient.getCustomBaseUrl();
    }
}
