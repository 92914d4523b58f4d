/*
 * Logs a warning with both values when the V1 and V2 results differ by equals; nothing is returned
 * or thrown, so callers go on either way.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.springframework.stereotype.Component;

/**
 * Reports where the V1 and V2 stores answered a write differently.
 */
@Slf4j
@Component
public class ProjectsMigrationComparator {

    public void compareProjects(ProjectEntity v1, ProjectEntity v2) {
        // Two nulls count as equal; a null against a value is reported.
        if (!Objects.equals(v1, v2)) {
            log.warn("Project stores differ: V1 {} V2 {}", v1, v2);
        }
    }

    public void compareRoles(RoleEntity v1, RoleEntity v2) {
        if (!Objects.equals(v1, v2)) {
            log.warn("Role stores differ: V1 {} V2 {}", v1, v2);
        }
    }
}
