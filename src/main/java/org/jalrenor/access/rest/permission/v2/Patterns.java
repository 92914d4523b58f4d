package org.jalrenor.access.rest.permission.v2;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Value;
import lombok.extern.jackson.Jacksonized;

/**
 * What a target covers: include and exclude patterns, and include and exclude attributes, each
 * attribute a key with its values.
 */
@Value
@Builder(toBuilder = true)
@Jacksonized
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class Patterns {
    Set<String> includePatterns;
    Set<String> excludePatterns;
    Map<String, List<String>> includeAttributes;
    Map<String, List<String>> excludeAttributes;
}
