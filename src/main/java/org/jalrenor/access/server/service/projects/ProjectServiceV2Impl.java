/*
 * A Spring service that reuses all behaviour of ProjectServiceImpl, built from the same
 * collaborators. It adds one public entry point for removing a role from a project.
 */
package org.jalrenor.access.server.service.projects;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.license.LegacyLicenseService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The second store of projects, written beside the first and read where the configuration enables
 * it ({@link ProjectV2EnabledEntitiesUtils}).
 */
@Service
public class ProjectServiceV2Impl extends ProjectServiceImpl {

    public ProjectServiceV2Impl(RolesService rolesService, UsersService usersService, @Lazy GroupsService groupsService,
                                AuthenticationService authenticationService, AuthorizationService authorizationService,
                                LegacyLicenseService licenseService, @Lazy EnvironmentServiceV2 environmentsService) {
        super(rolesService, usersService, groupsService, authenticationService, authorizationService, licenseService,
                environmentsService);
    }

    /**
     * Removes the named role by passing the same key and name to the inherited project-scoped
     * removal.
     */
    public void removeRole(String projectKey, String roleName) {
        removeProjectScopedRole(projectKey, roleName);
    }
}
