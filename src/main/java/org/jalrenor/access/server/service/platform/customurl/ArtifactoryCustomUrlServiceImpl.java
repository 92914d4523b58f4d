package org.jalrenor.access.server.service.platform.customurl;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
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

    /**
     * This server's base URL, under which its API is served at {@code /api}: {@code /access} on
     * the custom base URL, else on the root of the request's URL.
     */
    public String getBaseUrl(HttpServletRequest request) {
        return StringUtils.removeEnd(getCustomBaseUrl().orElseGet(() -> request.getScheme() + "://" + request.getServerName() + ":"
                + request.getServerPort() + request.getContextPath()), "/") + "/access";
    }
}
