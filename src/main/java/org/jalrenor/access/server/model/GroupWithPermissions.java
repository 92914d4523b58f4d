package org.jalrenor.access.server.model;

import lombok.Value;

/**
 * A group in a page of groups.
 */
@Value
public class GroupWithPermissions {
    String name;
}
