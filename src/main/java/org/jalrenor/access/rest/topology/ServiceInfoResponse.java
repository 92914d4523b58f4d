package org.jalrenor.access.rest.topology;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A service of the topology: which node runs it, behind which router, its version and when it
 * last reported (epoch millis). endpoints is left out when not set.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceInfoResponse {

    String serviceId;
    String nodeId;
    String routerId;
    String ip;
    String state;
    long lastHeartbeat;
    String version;
    String revision;
    long created;
    List<EndpointResponse> endpoints;

    /**
     * A port the service listens on, and the paths it serves there.
     */
    @Value
    @Builder
    public static class EndpointResponse {
        int port;
        boolean secure;
        List<String> paths;
    }
}
