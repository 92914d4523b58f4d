package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ServiceId;

/**
 * A service on a node of the topology, as it joined: the router of its node (null when not
 * looked up), its address, version and endpoints. Times are epoch millis.
 */
@Value
@Builder
public class ServiceNode {
    ServiceId serviceId;
    String nodeId;
    String routerId;
    String ip;
    String state;
    String version;
    String revision;
    long created;
    long lastUpdated;
    List<Endpoint> endpoints;

    /**
     * A port the service listens on, and the paths it serves there.
     */
    @Value
    public static class Endpoint {
        int port;
        boolean secure;
        List<String> paths;
    }
}
