package org.jalrenor.access.server.service.proxy;

import java.util.List;

/**
 * The service types a proxy may be assigned to (its comma-separated services).
 */
public final class ProxyServicesConstants {

    public static final List<String> ALLOWED_SERVICE_TYPE = List.of("access", "artifacts", "router");

    private ProxyServicesConstants() {
    }
}
