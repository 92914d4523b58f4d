package org.jalrenor.access.server.service.platform.customurl;

import java.util.Optional;

/**
 * The platform's custom base URL, when one is set.
 */
public interface ArtifactoryCustomUrlService {

    Optional<String> getCustomBaseUrl();
}
