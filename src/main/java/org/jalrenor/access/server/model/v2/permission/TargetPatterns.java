package org.jalrenor.access.server.model.v2.permission;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * What a permission's target covers: include and exclude patterns, and include and exclude
 * attributes, each attribute written {@code key=value1,value2}.
 */
@Value
@Builder
public class TargetPatterns {
    Set<String> includePatterns;
    Set<String> excludePatterns;
    Set<String> includeAttributes;
    Set<String> excludeAttributes;
}
