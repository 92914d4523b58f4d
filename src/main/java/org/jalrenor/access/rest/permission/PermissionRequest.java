package org.jalrenor.access.rest.permission;

import java.util.Map;

import org.jalrenor.access.common.ResourceType;

/**
 * A legacy permission as sent to create or replace it; the id is its name. Read from JSON as
 * {@link PermissionRequestImpl}; setters return this.
 */
public interface PermissionRequest {

    static PermissionRequest create() {
        return new PermissionRequestImpl();
    }

    String getId();

    String getDisplayName();

    String getServiceId();

    ResourceType getResourceType();

    Map<String, String> getCustomData();

    PermissionActionsRequest getActions();

    PermissionRequest id(String id);

    PermissionRequest displayName(String displayName);

    PermissionRequest serviceId(String serviceId);

    PermissionRequest resourceType(ResourceType resourceType);

    PermissionRequest customData(Map<String, String> customData);

    PermissionRequest actions(PermissionActionsRequest actions);
}
