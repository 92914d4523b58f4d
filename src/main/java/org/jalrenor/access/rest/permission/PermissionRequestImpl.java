/*
 * Mutable legacy permission request, built by chaining the fluent methods. Each method returns
 * this object typed as the implementation, so chains keep the concrete type. Any field may be
 * null, and toString prints every field, custom data and actions included.
 */
package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.jalrenor.access.common.ResourceType;

/**
 * Jackson fills the fields through their setters' names (snake_case on the wire).
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionRequestImpl implements PermissionRequest {

    private String id;
    private String displayName;
    private String serviceId;
    /**
     * Read through ResourceType.fromKey, which ignores case, so "REPO" and "repo" both give REPO;
     * an unknown key throws BadRequestException.
     */
    private ResourceType resourceType;
    private Map<String, String> customData;
    /**
     * Nested maps of user and group actions, named user_actions and group_actions in JSON.
     */
    private PermissionActionsRequest actions;

    @Override
    public PermissionRequestImpl id(String id) {
        this.id = id;
        return this;
    }

    @Override
    public PermissionRequestImpl displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    @Override
    public PermissionRequestImpl serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    @Override
    public PermissionRequestImpl resourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    @Override
    public PermissionRequestImpl customData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    @Override
    public PermissionRequestImpl actions(PermissionActionsRequest actions) {
        this.actions = actions;
        return this;
    }
}
