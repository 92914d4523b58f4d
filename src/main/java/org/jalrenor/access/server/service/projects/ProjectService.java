package org.jalrenor.access.server.service.projects;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.model.project.UserRequestEntity;

/**
 * The projects: their attributes, members and roles, and the resources assigned to or shared with
 * them. Every resource that belongs to no project is in the project "default".
 */
public interface ProjectService {

    String DEFAULT_PROJECT_KEY = "default";
    String PROJECT_ADMIN_ROLE = "Project Admin";

    ProjectEntity createProject(ProjectEntity project);

    /**
     * The projects the logged-in user administers; all of them for an admin.
     */
    List<ProjectEntity> getAdministeredProjects();

    /**
     * Every project, "default" among them, with its assigned resources.
     */
    List<ProjectEntity> getAllProjects();

    ProjectEntity editProjectAttributes(String projectKey, ProjectAttributes attributes);

    /**
     * @param withSharedResources include the resources shared with the project
     */
    Optional<ProjectEntity> getProject(String projectKey, boolean withSharedResources);

    void deleteProject(String projectKey);

    Map<String, ProjectMembership> getProjectUsers(String projectKey);

    Map<String, ProjectMembership> getProjectGroups(String projectKey);

    Optional<ProjectMembership> getProjectUser(String projectKey, String username);

    Optional<ProjectMembership> getProjectGroup(String projectKey, String groupName);

    /**
     * Sets the roles of the users in the project; answers the memberships as stored.
     */
    Map<String, ProjectMembership> upsertProjectUsers(String projectKey, Map<String, ProjectMembership> users);

    Map<String, ProjectMembership> upsertProjectGroups(String projectKey, Map<String, ProjectMembership> groups);

    void removeMember(String projectKey, String name, boolean isGroup);

    void addMember(String projectKey, String name, boolean isGroup, String role);

    /**
     * Whether the user holds the role in the project, directly or, with groupsApply, through one of
     * its groups or the additional groups.
     */
    boolean isProjectMember(String projectKey, UserRequestEntity user);

    boolean isUserProjectAdmin(String projectKey, String username);

    /**
     * @param groupsApply whether the role through one of the user's groups counts
     */
    boolean isUserProjectAdmin(String projectKey, String username, boolean groupsApply);

    boolean isGroupProjectAdmin(String projectKey, String groupName);

    /**
     * Gives the user the role "Project Admin" in the project "default", or takes it away (the
     * user's other roles there stay).
     */
    void setIsAdminOfUserDefaultProject(String username, boolean isAdmin);

    /**
     * Gives the group the role "Project Admin" in the project "default", or takes it away (the
     * group's other roles there stay).
     */
    void setIsAdminOfGroupDefaultProject(String groupName, boolean isAdmin);

    RoleEntity insertProjectRole(String projectKey, RoleEntity role);

    RoleEntity updateProjectRole(String projectKey, RoleEntity role);

    /**
     * The roles usable in the project: the global roles and the project's own.
     */
    RolesEntity getProjectRoles(String projectKey);

    RoleEntity getProjectRole(String projectKey, String roleName);

    void removeProjectScopedRole(String projectKey, String roleName);

    /**
     * Removes the project's own role, as {@link #removeProjectScopedRole} does.
     */
    default void removeRole(String projectKey, String roleName) {
        removeProjectScopedRole(projectKey, roleName);
    }

    /**
     * The projects of the logged-in user ("default" left out): all for an admin, else those it is
     * a member of, itself or through a group; each with what its admins may do, whether the user is
     * one of them, and who they are.
     */
    List<ProjectUserContext> getUserProjectContext();

    /**
     * Assigns the resource to the project; a resource of another project moves only with force.
     */
    void moveProjectResource(String projectKey, String resourceName, ResourceType type, boolean force);

    Optional<ProjectEntity> getProjectForResource(String resourceTypeKey, String resourceName, boolean withSharedResources);

    void attachEnvironmentOnResource(ResourceType type, String resourceName, String environmentName);

    void unassignProjectResource(String resourceName, ResourceType type);

    void shareResourceWithAllProjects(String resourceName, ResourceType type, boolean readOnly);

    void unshare(String resourceName, ResourceType type);

    /**
     * Shares the resource with the project, or with unshare stops sharing it.
     */
    void shareResourceWithProject(String resourceName, ResourceType type, String projectKey, boolean readOnly, boolean unshare);

    /**
     * The number of projects, "default" left out.
     */
    long getProjectUsed();
}
