package org.jalrenor.access.server.service.group;

import lombok.Builder;
import lombok.Value;

/**
 * Which groups a page of groups holds. Null parts match every group; the name matches a part of
 * the group's name, ignoring case. An external group is one of a realm other than the internal
 * one.
 */
@Value
@Builder
public class GroupsFilterSpec {
    String name;
    Boolean autoJoin;
    Boolean external;
    boolean onlyAdmin;
}
