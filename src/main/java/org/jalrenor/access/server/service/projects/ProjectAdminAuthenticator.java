/*
 * Checks whether the logged-in principal may act as a project admin, both as throwing assertions
 * and as boolean checks built on them. Every check first asks for authentication, then lets an
 * admin through at once; otherwise it loads the project from the project store chosen on each call
 * and requires the user to be a project admin there and the project to grant the privilege passed
 * in as a predicate. The boolean forms turn the forbidden and unauthorized exceptions into false.
 */
package org.jalrenor.access.server.service.projects;

import java.security.Principal;
import java.util.Map;
import java.util.function.Predicate;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.stereotype.Component;

/**
 * Lets through an admin, or a user who is a project admin (the role "Project Admin", directly or
 * through a group) with the privilege that the check names.
 */
@Component
public class ProjectAdminAuthenticator {

    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectService projectServiceV1;
    private final ProjectServiceV2Impl projectServiceV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public ProjectAdminAuthenticator(AuthorizationService authorizationService, AuthenticationService authenticationService,
                                     ProjectService projectServiceV1, ProjectServiceV2Impl projectServiceV2,
                                     ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.projectServiceV1 = projectServiceV1;
        this.projectServiceV2 = projectServiceV2;
        this.enabledEntities = enabledEntities;
    }

    /**
     * Passes an admin, or any user who administers at least one project in the chosen store; the
     * project list is fetched only for non-admins.
     */
    public void assertAnyProjectAdmin() {
        authorizationService.assertAuthenticated();
        if (!authorizationService.isAdmin() && projectService().getAdministeredProjects().isEmpty()) {
            throw new ForbiddenException("Project admin is required");
        }
    }

    public void assertLoggedInProjectAdmin(String projectKey) {
        assertProjectAdmin(projectKey, project -> true);
    }

    /**
     * The predicate reads the project's own flag, so a project admin of a project whose flag is
     * false is refused like a non-member, while an admin still passes.
     */
    public void assertLoggedInCanManageResource(String projectKey) {
        assertProjectAdmin(projectKey, ProjectEntity::isProjectAdminCanManageResources);
    }

    public void assertLoggedInCanManageMembers(String projectKey) {
        assertProjectAdmin(projectKey, ProjectEntity::isProjectAdminCanManageMembers);
    }

    public void assertLoggedInCanManageMembers(String projectKey, Map<String, ProjectMembership> members, boolean isGroup) {
        assertLoggedInCanManageMembers(projectKey);
    }

    /**
     * Whether the logged-in principal is an admin, or a project admin of the project.
     */
    public boolean isLoggedInProjectAdmin(String projectKey) {
        return isAllowed(projectKey, project -> true);
    }

    /**
     * Whether the logged-in principal is an admin, or a project admin who may manage the project's
     * resources; with no project (null, blank or "default"), whether it is an admin.
     */
    public boolean canAdminOrProjectAdminManageResources(String projectKey) {
        // With no project only admins qualify, and a missing principal gives false without calling
        // the authentication assertion.
        if (ProjectUtils.isDefault(projectKey)) {
            return authenticationService.getLoggedInPrincipal() != null && authorizationService.isAdmin();
        }
        return isAllowed(projectKey, ProjectEntity::isProjectAdminCanManageResources);
    }

    /**
     * Any exception other than these two still reaches the caller.
     */
    private boolean isAllowed(String projectKey, Predicate<ProjectEntity> privilege) {
        try {
            assertProjectAdmin(projectKey, privilege);
            return true;
        } catch (ForbiddenException | UnauthorizedException e) {
            return false;
        }
    }

    private void assertProjectAdmin(String projectKey, Predicate<ProjectEntity> privilege) {
        authorizationService.assertAuthenticated();
        if (authorizationService.isAdmin()) {
            return;
        }
        Principal principal = authenticationService.getLoggedInPrincipal();
        // A missing project yields an empty Optional and ends in the same ForbiddenException as a
        // non-admin user; the admin test uses the key stored on the entity, and the privilege
        // filter runs only on a project that passed it.
        boolean allowed = projectService().getProject(projectKey, false)
                .filter(project -> projectService().isUserProjectAdmin(project.getProjectKey(), principal.getName()))
                .filter(privilege)
                .isPresent();
        if (!allowed) {
            throw new ForbiddenException("User does not have permission to access project " + projectKey);
        }
    }

    /**
     * Asked on every call, not stored.
     */
    private ProjectService projectService() {
        return enabledEntities.isProjectV2Enabled() ? projectServiceV2 : projectServiceV1;
    }
}
