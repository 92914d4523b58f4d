package org.jalrenor.access.server.service.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.common.ResourceType;

/**
 * What a legacy permission is created or replaced from. The service id is formatted
 * {@code <type>@<instance id>}.
 */
@Getter
@Builder
public class PermissionSpec {
    private final String name;
    private final String displayName;
    private final String serviceId;
    private final ResourceType resourceType;
    private final Map<String, String> customData;
    private final PermissionActionsSpec actions;
}
