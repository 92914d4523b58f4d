package org.jalrenor.access.rest.permission.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * A permission, with who made and who last changed it; its resources keyed by resource type.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionResponse {
    String name;
    String description;
    String createdBy;
    String modifiedBy;
    Map<String, Resource> resources;
}
