package org.jalrenor.access.server.model;

import lombok.Builder;
import lombok.Value;

/**
 * A stage in a lifecycle, by name; projectKey is the project the stage belongs to (null or
 * "default" for a global stage).
 */
@Value
@Builder
public class LifecycleStageEntity {
    String stageName;
    String projectKey;
}
