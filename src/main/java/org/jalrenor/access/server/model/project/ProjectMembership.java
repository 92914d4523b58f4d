package org.jalrenor.access.server.model.project;

import java.util.List;

import lombok.Builder;
import lombok.Singular;
import lombok.Value;

/**
 * The role names a user or group holds in a project.
 */
@Value
@Builder
public class ProjectMembership {
    @Singular
    List<String> roles;
}
