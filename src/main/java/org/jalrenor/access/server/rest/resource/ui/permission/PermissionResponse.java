package org.jalrenor.access.server.rest.resource.ui.permission;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.v2.permission.TargetPatterns;

/**
 * One principal's actions on one resource of a permission, as listed in the UI's user and group
 * details under the resource type.
 * <p>
 * Immutable, with lower camel case JSON names, since it is nested in the camelCase UI user and
 * group responses. Equality covers all fields, so the sets that collect these responses drop
 * exact duplicates.
 */
@Value
@JsonNaming(PropertyNamingStrategies.LowerCamelCaseStrategy.class)
@Builder
@AllArgsConstructor
public class PermissionResponse {

    String permissionName;

    /**
     * The resource's targets, keyed by target name.
     */
    Map<String, TargetPatterns> targets;

    EffectivePermissions effectivePermissions;
}
