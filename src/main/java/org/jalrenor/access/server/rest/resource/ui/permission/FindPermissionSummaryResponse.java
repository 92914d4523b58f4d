package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * A permission in short: its resource types, and the users and groups it gives actions to.
 */
@Value
@Builder
public class FindPermissionSummaryResponse {
    String name;
    Set<String> resourceTypes;
    Set<String> groups;
    Set<String> users;
}
