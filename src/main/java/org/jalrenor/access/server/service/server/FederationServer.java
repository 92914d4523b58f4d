package org.jalrenor.access.server.service.server;

import lombok.Builder;
import lombok.Value;

/**
 * A federation peer: another server of this kind that receives this server's security entities.
 * url is its base URL (e.g. http://host:8040); an inactive peer could not be reached at the last
 * attempt.
 */
@Value
@Builder(toBuilder = true)
public class FederationServer {

    String name;
    String url;
    @Builder.Default
    Boolean active = true;
}
