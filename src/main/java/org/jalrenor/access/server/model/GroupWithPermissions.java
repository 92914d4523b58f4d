package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Value;

/**
 * A group in a page of groups: an admin group by its custom data, an external one of a realm other
 * than the internal one; permissions are the names of the permissions that give the group actions
 * (empty when not asked for).
 */
@Value
public class GroupWithPermissions {
    String name;
    boolean autoJoin;
    boolean adminPrivileges;
    boolean external;
    List<String> permissions;
}
