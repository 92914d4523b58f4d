/*
 * Answers, for each kind of project entity, whether the V2 store is used, reading the V2 section
 * of the access configuration afresh on every call instead of keeping it. The V2-only flag
 * overrides the list of enabled entities.
 */
package org.jalrenor.access.server.service.projects;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Component;

/**
 * Which project entities are read from the V2 store: those named in the configuration's enabled
 * entities, or all of them when V2 is the only store.
 */
@Component
public class ProjectV2EnabledEntitiesUtils {

    private final AccessInternalConfigurationService configurationService;

    public ProjectV2EnabledEntitiesUtils(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public boolean isV2Only() {
        // A missing flag counts as false rather than failing on unboxing.
        return Boolean.TRUE.equals(v2().getV2Only());
    }

    public boolean isProjectV2Enabled() {
        return isEnabled("projects");
    }

    public boolean isUsersV2Enabled() {
        return isEnabled("users");
    }

    public boolean isGroupsV2Enabled() {
        return isEnabled("groups");
    }

    public boolean isResourceV2Enabled() {
        return isEnabled("resources");
    }

    public boolean isRolesV2Enabled(String projectKey) {
        return isEnabled("roles");
    }

    public boolean isEnvironmentsV2Enabled(String projectKey) {
        return isEnabled("environments");
    }

    private boolean isEnabled(String entity) {
        // With V2-only set, the entity list is not consulted; otherwise, for enabled entities
        // ["users"], users answers true and groups false.
        return isV2Only() || v2().getEnabledEntities().contains(entity);
    }

    private AccessConfiguration.ProjectV2 v2() {
        return configurationService.getConfiguration().getProject().getV2();
    }
}
