package org.jalrenor.access.server.service.projects;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Component;

/**
 * Reports where the V1 and V2 stores answered a membership write differently.
 */
@Slf4j
@Component
public class MembersMigrationComparator {

    public void compareMembers(Map<String, ProjectMembership> v1, Map<String, ProjectMembership> v2) {
        if (!Objects.equals(v1, v2)) {
            log.warn("Project member stores differ: V1 {} V2 {}", v1, v2);
        }
    }
}
