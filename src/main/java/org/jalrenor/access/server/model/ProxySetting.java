package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.ToString;
import lombok.Value;

/**
 * An outbound proxy. services is a comma-separated list of the service types that use it;
 * redirectedToHosts the hosts it may be redirected to. The platform default proxy is the one used
 * when no other is named.
 */
@Value
@Builder(toBuilder = true)
public class ProxySetting {
    String key;
    String host;
    int port;
    String username;
    @ToString.Exclude
    String password;
    String ntHost;
    String domain;
    boolean platformDefault;
    String redirectedToHosts;
    String services;
}
