package org.jalrenor.access.rest.proxy;

/**
 * A proxy as /v1/proxies reads and writes it. port is a primitive int, so a JSON body that omits it
 * reads as 0; shouldUpdateRemotes is not stored.
 */
public record ProxyRestModel(
        String key,
        String host,
        int port,
        String username,
        String password,
        String ntHost,
        String domain,
        boolean platformDefault,
        String redirectedToHosts,
        String services,
        Boolean shouldUpdateRemotes) {
}
