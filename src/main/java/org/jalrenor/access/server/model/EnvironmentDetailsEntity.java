package org.jalrenor.access.server.model;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.EnvironmentEntity;

/**
 * An environment with where it is used: the repositories attached to it, the roles that name it,
 * the projects that use it (project key to project name) and the lifecycles that hold it.
 */
@Value
@Builder
public class EnvironmentDetailsEntity {
    EnvironmentEntity environment;
    List<String> repos;
    List<String> roles;
    Map<String, String> usedInProjects;
    List<String> usedInLifecycles;
}
