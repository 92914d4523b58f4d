package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * A page of permission summaries; the cursor is the last name of the page.
 */
@Value
@Builder
public class FindPermissionResponse {
    String cursor;
    List<FindPermissionSummaryResponse> permissions;
}
