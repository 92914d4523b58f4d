/*
 * Holds the SCIM service provider configuration answer, built once through the builder with one
 * small value object per feature. Null fields are left out of the JSON; the feature objects hold
 * primitives, so their flags and limits are always written.
 */
package org.jalrenor.access.server.service.scim.models;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What the SCIM service supports (RFC 7643, section 5).
 */
@Value
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScimServiceProviderConfigModel {
    /**
     * The builder keeps this ServiceProviderConfig schema unless a caller sets schemas.
     */
    @Builder.Default
    List<String> schemas = List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig");
    String documentationUri;
    /**
     * The feature classes below have no builder; each is made through its all-args constructor, in
     * field order.
     */
    PatchConfig patch;
    BulkConfig bulk;
    FilterConfig filter;
    ChangePasswordConfig changePassword;
    SortConfig sort;
    EtagConfig etag;
    List<AuthScheme> authenticationSchemes;
    Meta meta;

    @Value
    public static class PatchConfig {
        boolean supported;
    }

    /**
     * maxOperations and maxPayloadSize are ints, so they appear in the JSON even when bulk is not
     * supported.
     */
    @Value
    public static class BulkConfig {
        boolean supported;
        int maxOperations;
        int maxPayloadSize;
    }

    @Value
    public static class FilterConfig {
        boolean supported;
        int maxResults;
    }

    @Value
    public static class ChangePasswordConfig {
        boolean supported;
    }

    @Value
    public static class SortConfig {
        boolean supported;
    }

    @Value
    public static class EtagConfig {
        boolean supported;
    }

    /**
     * Each scheme is made as new AuthScheme(type, name, description, primary).
     */
    @Value
    public static class AuthScheme {
        String type;
        String name;
        String description;
        boolean primary;
    }

    @Value
    public static class Meta {
        String resourceType;
    }
}
