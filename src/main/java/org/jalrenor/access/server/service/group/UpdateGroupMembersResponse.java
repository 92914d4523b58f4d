package org.jalrenor.access.server.service.group;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The names of the group's members after the change.
 */
@Value
@Builder
public class UpdateGroupMembersResponse {
    Set<String> members;
}
