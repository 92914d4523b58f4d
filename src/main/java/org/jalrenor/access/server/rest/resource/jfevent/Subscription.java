/*
 * JSON request body for the subscription endpoints: a key, an enabled flag and an event filter
 * that holds a domain id, a set of event type names and optional criteria. Unknown JSON properties
 * are ignored at both levels.
 */
package org.jalrenor.access.server.rest.resource.jfevent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public record Subscription(
        @JsonProperty("key") String key,
        @JsonProperty("enabled") boolean enabled,
        @JsonProperty("event_filter") EventFilterData eventFilterData
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record EventFilterData(
            @JsonProperty("domain") String domainId,
            @JsonProperty("event_types") Set<String> eventTypes,
            @Nullable @JsonProperty("criteria") Map<String, Object> filterConfiguration) {
    }
}
