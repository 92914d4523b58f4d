package org.jalrenor.access.server.service.permission.v2;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

import org.jalrenor.access.server.model.v2.permission.Resource;

/**
 * What a permission is created from: its resources keyed by resource type, and the realm it
 * belongs to.
 */
@Getter
@Builder
public class PermissionSpec {
    private final String name;
    private final String description;
    private final Map<String, Resource> resources;
    private final String realm;
}
