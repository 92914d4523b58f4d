package org.jalrenor.access.server.db.entity;

import java.util.List;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.ServiceNode;

/**
 * A service that joined from a node: id is the node's id, router tells a router. Times are epoch
 * millis: created the first join, lastUpdated the latest.
 */
@Value
@Builder(toBuilder = true)
public class DbNode {
    String id;
    String serviceId;
    boolean router;
    String ip;
    String version;
    String revision;
    long created;
    long lastUpdated;
    List<ServiceNode.Endpoint> endpoints;
}
