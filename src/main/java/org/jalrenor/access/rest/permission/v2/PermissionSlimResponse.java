package org.jalrenor.access.rest.permission.v2;

import lombok.Builder;
import lombok.Value;

/**
 * A permission's name, with the URI that reads it.
 */
@Value
@Builder
public class PermissionSlimResponse {
    String name;
    String uri;
}
