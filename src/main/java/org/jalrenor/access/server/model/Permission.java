package org.jalrenor.access.server.model;

import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.common.ServiceId;

/**
 * A legacy (v1) permission: the actions its users and groups have on the resources of one type
 * that a service keeps under the display name. An implicit one is not stored as such: it is the
 * legacy view of a resource of a v2 permission. Times are epoch millis.
 */
@Value
@Builder(toBuilder = true)
public class Permission {
    String name;
    String displayName;
    ServiceId serviceId;
    ResourceType resourceType;
    Map<String, String> customData;
    Set<PermissionAction> actions;
    long created;
    long modified;
    boolean implicit;
}
