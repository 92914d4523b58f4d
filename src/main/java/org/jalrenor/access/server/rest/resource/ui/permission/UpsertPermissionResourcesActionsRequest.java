package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Map;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * The actions to set on resources of a permission, by resource type; the resources carry no
 * targets.
 */
@Value
@Builder
@Jacksonized
public class UpsertPermissionResourcesActionsRequest {
    String name;
    Map<String, Resource> resources;
}
