/*
 * Binds the inherited resource logic from BaseUiStagesResource to the /ui/environments path as a
 * Spring-managed JAX-RS component. It declares no endpoints of its own. Its only job is to pass
 * the environment-specific collaborators up to the base class: the authorization service, the V1
 * and V2 environment services, the UI mapper, the migration comparator and the project-V2 entity
 * helper.
 */
package org.jalrenor.access.server.rest.resource.ui.environment;

import jakarta.ws.rs.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.resource.ui.stages.BaseUiStagesResource;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Component
@Path("/ui/environments")
@Slf4j
public class UiEnvironmentResource extends BaseUiStagesResource {

    public UiEnvironmentResource(AuthorizationService authorizationService, EnvironmentsService serviceV1,
            EnvironmentServiceV2 serviceV2, UiEnvironmentResourceMapper mapper, EnvironmentsMigrationComparator comparator,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        // Arguments are forwarded in the order the base constructor expects; swapping the two
        // services or the mapper would wire the wrong collaborator.
        super(authorizationService, serviceV1, serviceV2, mapper, comparator, projectV2EnabledEntitiesUtils);
    }

}
