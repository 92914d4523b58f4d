/*
 * Immutable JSON data holder for an LDAP group-mapping strategy, which Jackson rebuilds through
 * the Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * Null fields are left out of serialized JSON.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = UiGroupMappingStrategy.UiGroupMappingStrategyBuilder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiGroupMappingStrategy {

    String groupKeyMember;
    String filter;
    String groupNameAttribute;
    String description;

    /**
     * The empty prefix matches Lombok's setter names, such as filter(...), so Jackson can use the
     * generated builder.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class UiGroupMappingStrategyBuilder {
    }
}
