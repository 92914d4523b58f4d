/*
 * Publishes the stage endpoints of BaseUiStagesResource under /ui/stages as a Spring component
 * bound to LifecyclesDisabledMiddleware. It adds only the path and annotations, and inherits all
 * request handling, authorization and V1/V2 routing.
 */
package org.jalrenor.access.server.rest.resource.ui.stages;

import jakarta.ws.rs.Path;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.filter.LifecyclesDisabledMiddleware;
import org.jalrenor.access.server.rest.resource.ui.environment.UiEnvironmentResourceMapper;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsMigrationComparator;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@LifecyclesDisabledMiddleware
@Path("/ui/stages")
public class UiStagesResource extends BaseUiStagesResource {
    /**
     * Spring supplies each collaborator through this constructor, and all of them go unchanged to
     * the base class. Its final fields hold them for every request.
     */
    public UiStagesResource(
            AuthorizationService authorizationService,
            EnvironmentsService serviceV1,
            EnvironmentServiceV2 serviceV2,
            UiEnvironmentResourceMapper mapper,
            EnvironmentsMigrationComparator comparator,
            ProjectV2EnabledEntitiesUtils projectV2EnabledEntitiesUtils) {
        super(authorizationService, serviceV1, serviceV2, mapper, comparator, projectV2EnabledEntitiesUtils);
    }
}
