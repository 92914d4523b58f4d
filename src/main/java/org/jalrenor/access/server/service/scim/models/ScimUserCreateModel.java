package org.jalrenor.access.server.service.scim.models;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A SCIM user (RFC 7643, section 4.1), as read from a request and written in an answer. Its id is
 * the username, which the user paths take.
 */
@Value
@Builder
@Jacksonized
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonFilter("excludedAttributes")
public class ScimUserCreateModel implements ScimModel {
    public static final String USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";

    @Builder.Default
    Set<String> schemas = Set.of(USER_SCHEMA);
    String id;
    String userName;
    Boolean active;
    Set<ScimUserEmail> emails;

    @Value
    @Builder
    @Jacksonized
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ScimUserEmail {
        String value;
        Boolean primary;
        String type;
    }
}
