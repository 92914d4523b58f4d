/*
 * Exposes the /v2/projects REST endpoints: one lists projects that hold a role, with cursor
 * paging, and the rest read or switch V2 settings kept in the shared internal configuration. Each
 * settings endpoint first calls assertServiceAdmin. Writes go through atomicUpdateConfiguration
 * with a lambda that changes and returns the configuration, and list endpoints return the list
 * read back from the result.
 */
package org.jalrenor.access.server.rest.resource.project;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.ProjectLiteModal;
import org.jalrenor.access.server.model.project.ProjectsListResponse;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.projects.RolesServiceV2Impl;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Path("/v2/projects")
public class ProjectResourceV2 {

    public static final String DEFAULT_LIMIT = "1000";

    private final AuthorizationService authorizationService;
    private final AccessInternalConfigurationService configurationService;
    private final RolesServiceV2Impl roleService;

    public ProjectResourceV2(AuthorizationService authorizationService, AccessInternalConfigurationService configurationService, RolesServiceV2Impl roleService) {
        this.authorizationService = authorizationService;
        this.configurationService = configurationService;
        this.roleService = roleService;
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    @Authorized(AuthorizationType.ADMIN)
    public Response findProjectsByRole(@QueryParam("role_name") String roleName,
                                       @QueryParam("limit") @DefaultValue(DEFAULT_LIMIT) long limit,
                                       @QueryParam("descending_order") boolean descendingOrder,
                                       @QueryParam("cursor") String cursor) {

        log.trace("Find projects by role key `{}`", roleName);

        // Zero or negative limits fall back to the default, so limit=-5 becomes 1000, while an
        // absent parameter is already 1000 through @DefaultValue.
        limit = limit > 0 ? limit : Long.parseLong(DEFAULT_LIMIT);
        log.debug("Effective limit is `{}`", limit);

        List<ProjectLiteModal> projectsForRole = roleService.getProjectsForRole(roleName, limit, descendingOrder, cursor);
        // An empty page becomes a not-found error rather than an empty list, and this guard also
        // keeps getLast below from throwing on an empty list.
        if (projectsForRole.isEmpty()) {
            throw new NotFoundException(String.format("Could not find project with role name `%s`", roleName));
        }

        // The name of the last project on this page goes back as the cursor value, so a caller
        // with cursor=null and 3 results ending in project "c" receives cursor "c".
        ProjectsListResponse response = ProjectsListResponse.builder()
                .projects(projectsForRole)
                .cursor(projectsForRole.getLast().getName())
                .build();

        return Response.ok(response).build();
    }

    /**
     * Methods for the V2 enablement
     */

    @GET
    @Path("/enable/entities")
    @Produces("application/json; charset=UTF-8")
    public List<String> getEnabledEntities() {
        authorizationService.assertServiceAdmin();
        return configurationService.getConfiguration().getProject().getV2().getEnabledEntities();
    }

    @POST
    @Path("/enable/entities/{enabledEntity}")
    @Produces("application/json; charset=UTF-8")
    public List<String> setEnabledEntities(@PathParam("enabledEntity") String enabledEntity) {
        authorizationService.assertServiceAdmin();
        // Reads the current list outside the atomic update so an entity that is already enabled
        // returns at once without a write.
        List<String> enabledEntities = configurationService.getConfiguration().getProject().getV2().getEnabledEntities();
        if (enabledEntities.contains(enabledEntity)) {
            log.debug("Project entity {} already enabled", enabledEntity);
            return enabledEntities;
        }
        // The list is checked again inside the update because the configuration may change between
        // the read above and this write, and the check keeps the entity from being added twice.
        return configurationService.atomicUpdateConfiguration(config -> {
            // Works on a copy and installs it through the setter instead of changing the
            // configuration's own list in place.
            List<String> current = new ArrayList<>(config.getProject().getV2().getEnabledEntities());
            if (!current.contains(enabledEntity)) {
                current.add(enabledEntity);
            }
            config.getProject().getV2().setEnabledEntities(current);
            return config;
        }).getProject().getV2().getEnabledEntities();
    }


    @DELETE
    @Path("/enable/entities/{enabledEntity}")
    @Produces("application/json; charset=UTF-8")
    public List<String> removeEnabledEntities(@PathParam("enabledEntity") String enabledEntity) {
        authorizationService.assertServiceAdmin();
        // Returns early without a write when the entity is not in the list.
        List<String> enabledEntities = configurationService.getConfiguration().getProject().getV2().getEnabledEntities();
        if (!enabledEntities.contains(enabledEntity)) {
            log.debug("Project entity {} already disabled", enabledEntity);
            return enabledEntities;
        }
        return configurationService.atomicUpdateConfiguration(config -> {
            List<String> current = new ArrayList<>(config.getProject().getV2().getEnabledEntities());
            // List.remove(Object) drops only the first match and does nothing if another caller
            // already removed the entity, so no second contains check is needed here.
            current.remove(enabledEntity);
            config.getProject().getV2().setEnabledEntities(current);
            return config;
        }).getProject().getV2().getEnabledEntities();
    }

    @GET
    @Path("/enable/v2_only")
    @Produces("application/json; charset=UTF-8")
    public boolean isV2only() {
        authorizationService.assertServiceAdmin();
        return configurationService.getConfiguration().getProject().getV2().getV2Only();
    }


    @PUT
    @Path("/enable/v2_only")
    @Produces("application/json; charset=UTF-8")
    public boolean setV2only() {
        authorizationService.assertServiceAdmin();
        // The return value is the constant just written, not a value read back from the
        // configuration.
        configurationService.atomicUpdateConfiguration(config -> {
            config.getProject().getV2().setV2Only(true);
            return config;
        });
        return true;
    }

    @DELETE
    @Path("/enable/v2_only")
    @Produces("application/json; charset=UTF-8")
    public boolean unsetV2only() {
        authorizationService.assertServiceAdmin();
        configurationService.atomicUpdateConfiguration(config -> {
            config.getProject().getV2().setV2Only(false);
            return config;
        });
        return false;
    }

    @PUT
    @Path("/enable/clientShareWithAllEnabled")
    @Produces("application/json; charset=UTF-8")
    public boolean setClientShareWIthAllEnabled() {
        authorizationService.assertServiceAdmin();
        // Same update pattern as v2_only, applied to the client share-with-all flag.
        configurationService.atomicUpdateConfiguration(config -> {
            config.getProject().getV2().setClientShareWithAllEnabled(true);
            return config;
        });
        return true;
    }

    @DELETE
    @Path("/enable/clientShareWithAllEnabled")
    @Produces("application/json; charset=UTF-8")
    public boolean unsetClientShareWIthAllEnabled() {
        authorizationService.assertServiceAdmin();
        configurationService.atomicUpdateConfiguration(config -> {
            config.getProject().getV2().setClientShareWithAllEnabled(false);
            return config;
        });
        return false;
    }
}
