/*
 * JSON body listing registered nodes, with each entry's fields written under snake_case keys such
 * as node_id, service_id and created.
 */
package org.jalrenor.access.server.rest.resource.registry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record AllNodesResponse(List<Node> nodes) {

    public record Node(
            @JsonProperty("node_id") String nodeId,
            @JsonProperty("service_id") String serviceId,
            @JsonProperty("created")long created,
            @JsonProperty("version")String version,
            @JsonProperty("revision") String revision
    ) {
    }
}
