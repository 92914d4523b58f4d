/*
 * Answers a project's allowed environment maps by handing the call to one of two environment
 * stores, picked from the project key on every call; nothing is cached here, so each call asks
 * again which store applies.
 */
package org.jalrenor.access.server.service.projects;

import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.environments.EnvironmentsService;
import org.springframework.stereotype.Component;

/**
 * Environment ids and names of a project, from the store the configuration enables.
 */
@Component
public class EnvironmentMapping {

    private final EnvironmentsService environmentsServiceV1;
    private final EnvironmentServiceV2 environmentsServiceV2;
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public EnvironmentMapping(EnvironmentsService environmentsServiceV1, EnvironmentServiceV2 environmentsServiceV2,
                              ProjectV2EnabledEntitiesUtils enabledEntities) {
        this.environmentsServiceV1 = environmentsServiceV1;
        this.environmentsServiceV2 = environmentsServiceV2;
        this.enabledEntities = enabledEntities;
    }

    public Map<String, String> getAllowedEnvIdMap(String projectKey) {
        return service(projectKey).getAllowedEnvIdMap(projectKey);
    }

    /**
     * The single key is wrapped in a one-element set for the store's multi-project lookup; Set.of
     * rejects a null key.
     */
    public Map<String, String> getAllowedEnvNameMapForProjectKeys(String projectKey) {
        return service(projectKey).getAllowedEnvNameMapForProjectKeys(Set.of(projectKey));
    }

    /**
     * The V2 store serves the project when environments V2 is enabled for its key, else the V1
     * store; both are reached through the same interface.
     */
    private EnvironmentsService service(String projectKey) {
        return enabledEntities.isEnvironmentsV2Enabled(projectKey) ? environmentsServiceV2 : environmentsServiceV1;
    }
}
