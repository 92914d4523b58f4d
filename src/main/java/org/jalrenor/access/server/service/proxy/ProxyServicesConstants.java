package org.jalrenor.access.server.service.proxy;

import java.util.Set;

/**
 * The service types a proxy may be assigned to (its comma-separated services).
 */
public final class ProxyServicesConstants {

    public static final Set<String> ALLOWED_SERVICE_TYPE = Set.of("access", "router", "artifacts");

    private ProxyServicesConstants() {
    }
}
