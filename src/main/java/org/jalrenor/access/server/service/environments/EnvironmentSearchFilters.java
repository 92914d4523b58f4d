package org.jalrenor.access.server.service.environments;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.StageCategory;

/**
 * What to keep of the environments of a project: those of the scope and of the category; a null
 * filter keeps all.
 */
@Value
@Builder
public class EnvironmentSearchFilters {
    ProjectScope scope;
    StageCategory category;
}
