/*
 * Wraps the flag list for JSON under the single key feature_flags; each FeatureFlag entry is
 * written as name and enabled.
 */
package org.jalrenor.access.rest.system.featureflags;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Value;

/**
 * The server's feature flags.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class FeatureFlagsResponse {

    List<FeatureFlag> featureFlags;
}
