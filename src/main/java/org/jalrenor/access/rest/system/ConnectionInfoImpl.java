package org.jalrenor.access.rest.system;

import lombok.Value;

/**
 * Where clients reach the services (host and port).
 */
@Value
public class ConnectionInfoImpl {

    String url;
}
