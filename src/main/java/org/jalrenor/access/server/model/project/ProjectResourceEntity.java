package org.jalrenor.access.server.model.project;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * One resource (e.g. a repository) of a project: how it is shared and the ids of the environments
 * it is attached to.
 */
@Value
@Builder(toBuilder = true)
public class ProjectResourceEntity {
    String resourceName;
    boolean sharedWithAllProjects;
    boolean sharedReadOnly;
    Set<String> sharedWithProjects;
    Set<String> environments;
}
