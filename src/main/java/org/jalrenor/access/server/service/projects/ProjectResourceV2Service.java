package org.jalrenor.access.server.service.projects;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Who holds a role on a resource: the members with that role in the resource's project, read from
 * the second project store (written in every mode). The project is the one given, else the one
 * the resource is assigned to, else "default".
 */
@Service
public class ProjectResourceV2Service {

    private final ProjectServiceV2Impl projectService;
    private final UsersService usersService;
    private final GroupsService groupsService;

    public ProjectResourceV2Service(ProjectServiceV2Impl projectService, UsersService usersService, @Lazy GroupsService groupsService) {
        this.projectService = projectService;
        this.usersService = usersService;
        this.groupsService = groupsService;
    }

    /**
     * The ids of the users who are members of the resource's project with the role (directly,
     * not through a group).
     */
    public Set<Long> getRepoUsersWithRole(String resourceName, String role, String resourceType, String projectKey) {
        Map<String, ProjectMembership> users = projectService.getProjectUsers(projectOf(resourceName, resourceType, projectKey));
        return withRole(users, role).stream()
                .flatMap(username -> usersService.findOptionalUser(username).stream())
                .map(User::getId)
                .collect(Collectors.toSet());
    }

    /**
     * The ids of the groups that are members of the resource's project with the role.
     */
    public Set<Long> getRepoGroupsWithRole(String resourceName, String role, String resourceType, String projectKey) {
        Map<String, ProjectMembership> groups = projectService.getProjectGroups(projectOf(resourceName, resourceType, projectKey));
        return groupsService.findByNames(withRole(groups, role).stream().toList(), false).stream()
                .map(Group::getId)
                .collect(Collectors.toSet());
    }

    private String projectOf(String resourceName, String resourceType, String projectKey) {
        if (StringUtils.isNotBlank(projectKey)) {
            return projectKey;
        }
        return projectService.getProjectForResource(resourceType, resourceName, false)
                .map(ProjectEntity::getProjectKey)
                .orElse(ProjectService.DEFAULT_PROJECT_KEY);
    }

    private static Set<String> withRole(Map<String, ProjectMembership> members, String role) {
        return members.entrySet().stream()
                .filter(member -> member.getValue().getRoles().stream().anyMatch(role::equalsIgnoreCase))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }
}
