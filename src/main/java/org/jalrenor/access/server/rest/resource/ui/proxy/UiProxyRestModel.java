/*
 * Request and response body for the UI proxy endpoints; services is a comma-separated list of
 * service types.
 */
package org.jalrenor.access.server.rest.resource.ui.proxy;

public record UiProxyRestModel(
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
