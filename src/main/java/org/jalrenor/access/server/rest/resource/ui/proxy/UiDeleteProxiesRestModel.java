/*
 * Request body listing proxy keys for the UI bulk delete endpoint.
 */
package org.jalrenor.access.server.rest.resource.ui.proxy;

import java.util.List;

public record UiDeleteProxiesRestModel(List<String> proxyKeys) {
}
