package org.jalrenor.access.rest.proxy;

import java.util.List;

/**
 * Request body of the bulk delete of /v1/proxies. The resource treats a null list as empty.
 */
public record DeleteProxiesRestModel(List<String> proxyKeys) {
}
