/*
 * Legacy permission as returned to clients, filled by chaining fluent setters that each return
 * this. Jackson writes it through the Lombok getters with snake_case names, such as display_name
 * and custom_data, and drops null fields.
 */
package org.jalrenor.access.rest.permission;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;

import lombok.Getter;

import org.jalrenor.access.common.ResourceType;

/**
 * A legacy permission; the id is its name. Times are epoch millis. Setters return this.
 */
@Getter
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class PermissionResponse {

    private String id;
    private String displayName;
    private String serviceId;
    /**
     * Written through ResourceType's JsonValue key, so REPO appears as "repo".
     */
    private ResourceType resourceType;
    /**
     * created and modified are primitives, so NON_NULL never drops them; when unset they are
     * written as 0.
     */
    private long created;
    private long modified;
    private Map<String, String> customData;
    /**
     * When built with its builder defaults, the names in both maps come out in sorted order.
     */
    private PermissionActionsResponse actions;
    /**
     * Also primitive, so it is always written, as false unless implicit(true) was called.
     */
    private boolean implicit;

    public PermissionResponse id(String id) {
        this.id = id;
        return this;
    }

    public PermissionResponse displayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public PermissionResponse serviceId(String serviceId) {
        this.serviceId = serviceId;
        return this;
    }

    public PermissionResponse resourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
        return this;
    }

    public PermissionResponse created(long created) {
        this.created = created;
        return this;
    }

    public PermissionResponse modified(long modified) {
        this.modified = modified;
        return this;
    }

    public PermissionResponse customData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    public PermissionResponse actions(PermissionActionsResponse actions) {
        this.actions = actions;
        return this;
    }

    public PermissionResponse implicit(boolean implicit) {
        this.implicit = implicit;
        return this;
    }
}
