package org.jalrenor.access.server.service.environments;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.ProjectV2EnabledEntitiesUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The second store of environments, written beside the first and read where the configuration
 * enables it.
 */
@Service
public class EnvironmentServiceV2 extends EnvironmentsService {

    private static final String GITHUB_DEPENDABOT_ENABLE = "github.dependabot.enable";

    private final Map<String, String> dependabotConfig = new ConcurrentHashMap<>();
    private final ProjectV2EnabledEntitiesUtils enabledEntities;

    public EnvironmentServiceV2(ProjectServiceV2Impl projectService, @Lazy LifecycleService lifecycleService,
                                ProjectV2EnabledEntitiesUtils enabledEntities) {
        super(projectService, lifecycleService);
        this.enabledEntities = enabledEntities;
    }

    /**
     * Whether the project's environments are read from this store.
     */
    public boolean isEntityV2Enabled(String projectKey) {
        return enabledEntities.isEnvironmentsV2Enabled(projectKey);
    }

    /**
     * Whether GitHub Dependabot is on, as the map {@code github.dependabot.enable -> "true"|"false"};
     * empty until it is set.
     */
    public Map<String, String> getDependabotConfig() {
        return Map.copyOf(dependabotConfig);
    }

    public void setDependabotConfig(boolean enable) {
        dependabotConfig.put(GITHUB_DEPENDABOT_ENABLE, String.valueOf(enable));
    }
}
