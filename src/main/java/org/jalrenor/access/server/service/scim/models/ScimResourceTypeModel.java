/*
 * Holds one resource type of the SCIM discovery answer; null fields are left out of the JSON.
 */
package org.jalrenor.access.server.service.scim.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A SCIM resource type (RFC 7643, section 6).
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScimResourceTypeModel {
    /**
     * The builder keeps this ResourceType schema unless a caller sets schemas.
     */
    @Builder.Default
    List<String> schemas = List.of("urn:ietf:params:scim:schemas:core:2.0:ResourceType");
    String id;
    String name;
    String endpoint;
    String description;
    String schema;
    Meta meta;

    @Value
    public static class Meta {
        String resourceType;
        String location;
    }
}
