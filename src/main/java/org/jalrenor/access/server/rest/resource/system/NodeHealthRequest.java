package org.jalrenor.access.server.rest.resource.system;

import lombok.Builder;
import lombok.Value;

/**
 * A node health check request.
 */
@Value
@Builder
public class NodeHealthRequest {

    long timestamp;
    String status;

}
