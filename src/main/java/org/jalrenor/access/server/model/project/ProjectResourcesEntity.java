package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * The resources of one type in a project, by resource name.
 */
@Value
@Builder(toBuilder = true)
public class ProjectResourcesEntity {
    Map<String, ProjectResourceEntity> resources;
}
