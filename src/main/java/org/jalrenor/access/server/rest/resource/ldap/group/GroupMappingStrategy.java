/*
 * Immutable holder of four optional strings that Jackson writes to JSON without null fields and
 * reads back through its Lombok builder.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = GroupMappingStrategy.GroupMappingStrategyBuilder.class)
public class GroupMappingStrategy {

    String groupKeyMember;
    String filter;
    String groupNameAttribute;
    String description;

    /**
     * An empty prefix lets Jackson map JSON keys such as "filter" to the builder's same-named
     * setters instead of expecting "withFilter".
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static class GroupMappingStrategyBuilder {
    }
}
