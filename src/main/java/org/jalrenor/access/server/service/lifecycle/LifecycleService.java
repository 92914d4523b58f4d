package org.jalrenor.access.server.service.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.LifecycleCategoryEntity;
import org.jalrenor.access.server.model.LifecycleEntity;
import org.jalrenor.access.server.model.LifecycleStageEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.projects.ProjectServiceV2Impl;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.springframework.stereotype.Service;

/**
 * The lifecycle of each project ("default" for the global one), kept in memory: the stages to
 * promote through, in order, then the release stage, the predefined PROD. Stages are kept by
 * environment id, so a renamed stage stays in place and a deleted one drops out.
 */
@Service
public class LifecycleService {

    public static final String RELEASE_STAGE_ID = "PROD";

    private final Map<String, List<String>> promoteStages = new ConcurrentHashMap<>();
    private final EnvironmentServiceV2 environmentsService;
    private final ProjectServiceV2Impl projectService;

    public LifecycleService(EnvironmentServiceV2 environmentsService, ProjectServiceV2Impl projectService) {
        this.environmentsService = environmentsService;
        this.projectService = projectService;
    }

    /**
     * @throws ProjectNotFoundException for an unknown project
     */
    public LifecycleEntity getLifecycle(String projectKey) {
        ProjectEntity project = project(projectKey);
        Map<String, EnvironmentEntity> stages = environmentsService.getEnvironments(projectKey).stream()
                .collect(Collectors.toMap(EnvironmentEntity::getId, Function.identity(), (a, b) -> a));
        List<LifecycleStageEntity> promote = promoteStages.getOrDefault(key(project), List.of()).stream()
                .map(stages::get)
                .filter(Objects::nonNull)
                .map(stage -> LifecycleStageEntity.builder().stageName(stage.getName()).projectKey(stage.getProjectKey()).build())
                .toList();
        EnvironmentEntity release = stages.get(RELEASE_STAGE_ID);
        return LifecycleEntity.builder()
                .projectKey(project.getProjectKey())
                .releaseStageName(release == null ? null : release.getName())
                .categories(List.of(LifecycleCategoryEntity.builder().category(StageCategory.PROMOTE).stages(promote).build()))
                .build();
    }

    /**
     * Sets the stages of the categories given (others stay as they are). Each stage is one the
     * project can use, named once, and not the release stage.
     *
     * @throws BadRequestException for a stage that breaks these rules
     */
    public synchronized LifecycleEntity updateLifecycle(String projectKey, List<LifecycleCategoryEntity> categories) {
        ProjectEntity project = project(projectKey);
        List<EnvironmentEntity> usable = environmentsService.getEnvironments(projectKey);
        for (LifecycleCategoryEntity category : categories) {
            if (category.getCategory() != StageCategory.PROMOTE) {
                continue;
            }
            List<String> ids = new ArrayList<>();
            for (LifecycleStageEntity stage : category.getStages() == null ? List.<LifecycleStageEntity>of() : category.getStages()) {
                if (stage == null || StringUtils.isBlank(stage.getStageName())) {
                    throw new BadRequestException("A stage name is required");
                }
                EnvironmentEntity environment = usable.stream()
                        .filter(candidate -> candidate.getName().equalsIgnoreCase(stage.getStageName()))
                        .findFirst()
                        .orElseThrow(() -> new BadRequestException("Stage '" + stage.getStageName() + "' does not exist"));
                if (RELEASE_STAGE_ID.equals(environment.getId())) {
                    throw new BadRequestException("The release stage '" + environment.getName() + "' cannot be a promote stage");
                }
                if (ids.contains(environment.getId())) {
                    throw new BadRequestException("Stage '" + environment.getName() + "' is named twice");
                }
                ids.add(environment.getId());
            }
            promoteStages.put(key(project), List.copyOf(ids));
        }
        return getLifecycle(projectKey);
    }

    /**
     * The keys of the projects whose lifecycle holds the environment ("default" for the global
     * lifecycle).
     */
    public List<String> getLifecyclesUsing(String environmentId) {
        return promoteStages.entrySet().stream()
                .filter(entry -> entry.getValue().contains(environmentId))
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
    }

    /**
     * The promote stages (environment ids) by project key, as an export holds them.
     */
    public Map<String, List<String>> exportPromoteStages() {
        return Map.copyOf(promoteStages);
    }

    /**
     * Replaces the promote stages with these, as an import of an export does.
     */
    public synchronized void importPromoteStages(Map<String, List<String>> imported) {
        promoteStages.clear();
        promoteStages.putAll(imported);
    }

    private ProjectEntity project(String projectKey) {
        return projectService.getProject(projectKey, false)
                .orElseThrow(() -> new ProjectNotFoundException("Could not find project with key `" + projectKey + "`"));
    }

    private static String key(ProjectEntity project) {
        return project.getProjectKey().toLowerCase();
    }
}
