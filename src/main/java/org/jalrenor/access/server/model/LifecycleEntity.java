package org.jalrenor.access.server.model;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * The lifecycle of a project: its stages by category, then the release stage.
 */
@Value
@Builder(toBuilder = true)
public class LifecycleEntity {
    String projectKey;
    String releaseStageName;
    List<LifecycleCategoryEntity> categories;
}
