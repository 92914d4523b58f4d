/*
 * JSON response listing node versions; each entry's serviceId serializes under the key service_id.
 */
package org.jalrenor.access.server.rest.resource.registry;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record NodeVersionResponse(List<NodeVersionResponse.NodeVersion> versions) {
    record NodeVersion(@JsonProperty("service_id") String serviceId, String version, String revision) {
    }
}
