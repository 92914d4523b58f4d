package org.jalrenor.access.server.service.platform;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The platform's configuration as this server knows it: the custom base URL is the setting
 * {@code access.platform.custom-base-url}, empty when unset.
 */
@Component
public class ArtifactoryConfigurationClient {

    private final String customBaseUrl;

    public ArtifactoryConfigurationClient(@Value("${access.platform.custom-base-url:}") String customBaseUrl) {
        this.customBaseUrl = customBaseUrl;
    }

    public Optional<String> getCustomBaseUrl() {
        return Optional.ofNullable(StringUtils.trimToNull(customBaseUrl));
    }
}
