/*
 * Immutable request body holding the set of group names whose permissions are wanted; Jackson
 * reads its properties in lowerCamelCase, and Lombok supplies getters and a builder.
 */
package org.jalrenor.access.server.rest.resource.ui.groupspermissions;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.annotation.Nonnull;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(value = PropertyNamingStrategies.LowerCamelCaseStrategy.class)
public class GetGroupsPermissionsRequest {
    @Nonnull Set<String> groups;
}
