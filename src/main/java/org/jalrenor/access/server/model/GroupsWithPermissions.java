package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Value;

/**
 * A page of groups; the cursor, null on the last page, is the name to continue after.
 */
@Value
public class GroupsWithPermissions {
    List<GroupWithPermissions> groups;
    String cursor;
}
