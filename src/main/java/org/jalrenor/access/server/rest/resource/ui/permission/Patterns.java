package org.jalrenor.access.server.rest.resource.ui.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * What a target covers, as the UI sends it: include and exclude patterns only.
 */
@Value
@Builder
@Jacksonized
public class Patterns {
    Set<String> includePatterns;
    Set<String> excludePatterns;
}
