package org.jalrenor.access.server.rest.resource.grid;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Federation status response DTO.
 *
 * <p>Provides the Access Service ID, whether at least one active server is
 * registered in the federation list, and the active servers.</p>
 */
@Data
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@NoArgsConstructor
@AllArgsConstructor
public class FederationStatusResponse {

    /**
     * Serialized as "service_id" through the snake_case naming strategy.
     */
    @JsonProperty
    private String serviceId;

    /**
     * Derived by GridResource as "servers is non-empty", so this flag and the list always agree.
     */
    @JsonProperty
    private boolean configured;

    @JsonProperty
    private List<ServerInfo> servers;

    @Data
    @Builder
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ServerInfo {
        @JsonProperty
        private String name;

        @JsonProperty
        private String url;
    }
}
