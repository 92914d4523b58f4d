package org.jalrenor.access.server.service.projects;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.springframework.stereotype.Service;

/**
 * The global roles of the V2 store, kept apart from those of the V1 store (written alongside it
 * unless the server is V2 only), and the projects that use a role there.
 */
@Service
public class RolesServiceV2Impl extends RolesService {

    private final ProjectServiceV2Impl projectService;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public RolesServiceV2Impl(ProjectServiceV2Impl projectService, ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.projectService = projectService;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Whether the project's roles are read from this store.
     */
    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntities.isRolesV2Enabled(projectKey);
    }

    /**
     * The projects (by key) where a user or group holds the role, ordered by key, a page of at most
     * limit after the cursor (the last key of the page before).
     */
    public List<ProjectLiteModal> getProjectsForRole(String roleName, long limit, boolean descendingOrder, String cursor) {
        Comparator<String> order = descendingOrder ? Comparator.reverseOrder() : Comparator.naturalOrder();
        return projectService.getAdministeredProjects().stream()
                .map(ProjectEntity::getProjectKey)
                .filter(projectKey -> usesRole(projectKey, roleName))
                .sorted(order)
                .filter(projectKey -> cursor == null || order.compare(projectKey, cursor) > 0)
                .limit(limit)
                .map(projectKey -> ProjectLiteModal.builder().name(projectKey).build())
                .toList();
    }

    private boolean usesRole(String projectKey, String roleName) {
        Stream<Map<String, ProjectMembership>> members = Stream.of(projectService.getProjectUsers(projectKey), projectService.getProjectGroups(projectKey));
        return members.flatMap(byName -> byName.values().stream())
                .anyMatch(membership -> membership.getRoles().stream().anyMatch(role -> role.equalsIgnoreCase(roleName)));
    }
}
