package org.jalrenor.access.server.service.user;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * The names of the groups the user is in after the change.
 */
@Value
@Builder
public class UpdateUserGroupsResponse {
    Set<String> groups;
}
