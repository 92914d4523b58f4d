package org.jalrenor.access.server.service.scim.models;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SCIM group (RFC 7643, section 4.2), as read from a request and written in an answer. Its id is
 * the group name, which the group paths take; a member's value is the username.
 */
@Value
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("excludedAttributes")
public class ScimGroupResponseModel implements ScimModel {
    public static final String GROUP_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Group";

    @Builder.Default
    Set<String> schemas = Set.of(GROUP_SCHEMA);
    String id;
    String displayName;
    String description;
    Set<ScimGroupUser> members;

    @Value
    @Builder
    @Jacksonized
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ScimGroupUser {
        @JsonProperty("value")
        String userId;
        @JsonProperty("display")
        String displayName;
    }
}
