/*
 * Immutable token spec exchanged with the UI, deserialized from snake_case JSON through its Lombok
 * builder. resolveAudience turns the selected service product names into one space-separated
 * audience string by matching them against ServiceMapping entries.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.service.auth.oidc.ServiceMapping;

/**
 * Model for reading and writing the identity mapping tokenSpec in the UI.
 */
@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonDeserialize(builder = UiOIDCTokenRequestEntityModel.UiOIDCTokenRequestEntityModelBuilder.class)
public class UiOIDCTokenRequestEntityModel {
    String username;
    String scope;
    /**
     * Converted to the entity's expiresIn by the mapper's resolveExpiry, and produced from it by
     * toMinutes.
     */
    Long expiry;
    /**
     * Product names, each matched against ServiceMapping.getProduct when resolving the audience.
     */
    Set<String> services;
    String usernamePattern;
    String groupsPattern;
    boolean selfRevocable;

    public String resolveAudience() {
        // no services selected: audience covers everything
        if (CollectionUtils.isEmpty(services)) {
            return "*@*";
        }

        // Joins each service's audiences with single spaces; for services {"a","b"} matching one
        // mapping each, with audiences A and B, the result is "A B", in the set's iteration order.
        // A service matching no mapping contributes an empty segment.
        return services.stream()
                .map(this::getAudienceByProduct)
                .collect(Collectors.joining(" "));
    }

    /**
     * Scans every ServiceMapping value with an exact, case-sensitive equals on the product;
     * several matches are joined by spaces, and no match yields an empty string.
     */
    private String getAudienceByProduct(String service) {
        return Arrays.stream(ServiceMapping.values())
                .filter(sm -> sm.getProduct().equals(service))
                .map(ServiceMapping::getAudience)
                .collect(Collectors.joining(" "));
    }

    /**
     * Jackson reads property names from the builder during deserialization, so the snake_case
     * strategy is repeated here. An empty prefix matches Lombok's field-named builder methods, so
     * "username_pattern" in JSON calls usernamePattern(...).
     */
    @JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    public static class UiOIDCTokenRequestEntityModelBuilder {
    }
}
