package org.jalrenor.access.server.service.environments;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.exception.ProjectNotFoundException;
import org.jalrenor.access.server.model.EnvironmentDetailsEntity;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.RoleEntity;
import org.jalrenor.access.server.service.lifecycle.LifecycleService;
import org.jalrenor.access.server.service.projects.ProjectScope;
import org.jalrenor.access.server.service.projects.ProjectService;
import org.jalrenor.access.server.service.projects.StageCategory;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The environments (stages), kept in memory: global ones (the project "default", where DEV and
 * PROD are predefined with their names as ids) and each project's own, each list in its order. A
 * stage without a category is a promote stage. An environment created without an id gets its name
 * as id, or the name with a number when that id was ever given out, so that the same calls give
 * the same ids in the V1 and the V2 store and no id is used twice.
 */
@Primary
@Service
public class EnvironmentsService {

    public static final List<String> GLOBAL_ENVIRONMENTS = List.of("DEV", "PROD");
    private static final String DEFAULT_PROJECT_KEY = "default";

    private final List<EnvironmentEntity> environments = new CopyOnWriteArrayList<>();
    private final Set<String> usedIds = ConcurrentHashMap.newKeySet();
    private final ProjectService projectService;
    private final LifecycleService lifecycleService;

    public EnvironmentsService(ProjectService projectService, @Lazy LifecycleService lifecycleService) {
        this.projectService = projectService;
        this.lifecycleService = lifecycleService;
        long now = ClockUtils.epochMillis();
        for (String name : GLOBAL_ENVIRONMENTS) {
            environments.add(EnvironmentEntity.builder().id(name).name(name).category(StageCategory.PROMOTE)
                    .order(environments.size()).created(now).modified(now).build());
            usedIds.add(name.toLowerCase());
        }
    }

    /**
     * The global environments.
     */
    public List<EnvironmentEntity> getEnvironments() {
        return getEnvironments(DEFAULT_PROJECT_KEY);
    }

    /**
     * Every environment, global and of the projects, as an export holds them.
     */
    public List<EnvironmentEntity> exportEnvironments() {
        return List.copyOf(environments);
    }

    /**
     * Replaces the environments with these, as an import of an export does; their ids stay given
     * out.
     */
    public synchronized void importEnvironments(List<EnvironmentEntity> imported) {
        environments.clear();
        environments.addAll(imported);
        imported.forEach(environment -> usedIds.add(environment.getId().toLowerCase()));
    }

    /**
     * The environments usable in the project: the global ones, then the project's own.
     */
    public List<EnvironmentEntity> getEnvironments(String projectKey) {
        return environments.stream()
                .filter(environment -> isGlobal(environment) || inProject(environment, projectKey))
                .sorted(Comparator.comparing((EnvironmentEntity environment) -> !isGlobal(environment))
                        .thenComparingInt(EnvironmentEntity::getOrder))
                .toList();
    }

    public EnvironmentEntity createEnvironment(EnvironmentEntity environment) {
        return createEnvironment(DEFAULT_PROJECT_KEY, environment);
    }

    /**
     * Adds the environment at the end of the project's list.
     *
     * @throws ProjectNotFoundException for an unknown project
     */
    public synchronized EnvironmentEntity createEnvironment(String projectKey, EnvironmentEntity environment) {
        if (StringUtils.isBlank(environment.getName())) {
            throw new BadRequestException("Environment name is required");
        }
        assertProjectExists(projectKey);
        assertNameFree(projectKey, environment.getName(), null);
        if (environment.getId() != null && usedIds.contains(environment.getId().toLowerCase())) {
            throw new ClientErrorException("Environment id '" + environment.getId() + "' already exists", Response.Status.CONFLICT);
        }
        long now = ClockUtils.epochMillis();
        EnvironmentEntity created = environment.toBuilder()
                .id(environment.getId() == null ? newId(environment.getName()) : environment.getId())
                .projectKey(scope(projectKey))
                .category(environment.getCategory() == null ? StageCategory.PROMOTE : environment.getCategory())
                .order(own(projectKey).stream().mapToInt(EnvironmentEntity::getOrder).max().orElse(-1) + 1)
                .created(now)
                .modified(now)
                .build();
        environments.add(created);
        usedIds.add(created.getId().toLowerCase());
        return created.toBuilder().build();
    }

    public void deleteEnvironment(EnvironmentEntity environment) {
        deleteEnvironment(DEFAULT_PROJECT_KEY, environment);
    }

    public synchronized void deleteEnvironment(String projectKey, EnvironmentEntity environment) {
        environments.remove(find(projectKey, environment.getName()));
    }

    public EnvironmentEntity renameEnvironment(String name, String newName) {
        return renameEnvironment(DEFAULT_PROJECT_KEY, name, newName);
    }

    public synchronized EnvironmentEntity renameEnvironment(String projectKey, String name, String newName) {
        EnvironmentEntity current = find(projectKey, name);
        if (StringUtils.isBlank(newName)) {
            throw new BadRequestException("New environment name is required");
        }
        assertNameFree(projectKey, newName, current);
        return replace(current, current.toBuilder().name(newName).modified(ClockUtils.epochMillis()).build());
    }

    /**
     * Sets the name and the category of the environment, where they are given.
     */
    public synchronized EnvironmentEntity updateEnvironment(String projectKey, String name, EnvironmentEntity fields) {
        EnvironmentEntity current = find(projectKey, name);
        EnvironmentEntity.EnvironmentEntityBuilder updated = current.toBuilder().modified(ClockUtils.epochMillis());
        if (fields.getName() != null) {
            if (StringUtils.isBlank(fields.getName())) {
                throw new BadRequestException("New environment name is required");
            }
            assertNameFree(projectKey, fields.getName(), current);
            updated.name(fields.getName());
        }
        if (fields.getCategory() != null) {
            updated.category(fields.getCategory());
        }
        return replace(current, updated.build());
    }

    public void reOrderEnvironments(List<EnvironmentEntity> order) {
        reOrderEnvironments(DEFAULT_PROJECT_KEY, order);
    }

    /**
     * Puts the project's own environments (the global ones for "default") in the order given,
     * each found by name (by id when it has no name); those not named follow in their order.
     */
    public synchronized void reOrderEnvironments(String projectKey, List<EnvironmentEntity> order) {
        List<EnvironmentEntity> ordered = new ArrayList<>();
        for (EnvironmentEntity environment : order) {
            EnvironmentEntity current = environment.getName() == null ? findById(projectKey, environment.getId())
                    : find(projectKey, environment.getName());
            if (!ordered.contains(current)) {
                ordered.add(current);
            }
        }
        own(projectKey).stream().filter(environment -> !ordered.contains(environment)).forEach(ordered::add);
        for (int i = 0; i < ordered.size(); i++) {
            replace(ordered.get(i), ordered.get(i).toBuilder().order(i).build());
        }
    }

    /**
     * The global environments, each with where it is used anywhere.
     */
    public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsage() {
        return getEnvironments().stream().map(environment -> withUsage(environment, DEFAULT_PROJECT_KEY)).toList();
    }

    /**
     * The project's own environments, each with where the project uses it.
     *
     * @throws org.jalrenor.access.server.exception.ProjectNotFoundException when there is no such project
     */
    public List<EnvironmentDetailsEntity> getProjectEnvsWithUsageForProject(String projectKey) {
        assertProjectExists(projectKey);
        return own(projectKey).stream().map(environment -> withUsage(environment, projectKey)).toList();
    }

    /**
     * The global environments, each with where the project uses it.
     *
     * @throws org.jalrenor.access.server.exception.ProjectNotFoundException when there is no such project
     */
    public List<EnvironmentDetailsEntity> getGlobalEnvsWithUsageForProject(String projectKey) {
        assertProjectExists(projectKey);
        return getEnvironments().stream().map(environment -> withUsage(environment, projectKey)).toList();
    }

    /**
     * The environments usable in the project that pass the filters, each with where the project
     * uses it.
     */
    public List<EnvironmentDetailsEntity> getFilteredEnvironmentsWithUsage(String projectKey, EnvironmentSearchFilters filters) {
        assertProjectExists(projectKey);
        return getEnvironments(projectKey).stream()
                .filter(environment -> filters.getScope() == null || filters.getScope() == ProjectScope.fromProjectKey(environment.getProjectKey()))
                .filter(environment -> filters.getCategory() == null || filters.getCategory() == environment.getCategory())
                .map(environment -> withUsage(environment, projectKey))
                .toList();
    }

    /**
     * An environment usable in the project, with where the project uses it.
     *
     * @throws NotFoundException when there is none of that name
     */
    public EnvironmentDetailsEntity getEnvironmentWithUsage(String projectKey, String name) {
        assertProjectExists(projectKey);
        return getEnvironments(projectKey).stream()
                .filter(environment -> environment.getName().equalsIgnoreCase(name))
                .findFirst()
                .map(environment -> withUsage(environment, projectKey))
                .orElseThrow(() -> new NotFoundException("Environment '" + name + "' not found"));
    }

    /**
     * Where the environment is used, seen from the project ("default": from everywhere): the
     * repositories attached to it, the roles that grant actions in it, the projects whose
     * repositories are attached to it, and the lifecycles (by project key) that hold it.
     */
    protected EnvironmentDetailsEntity withUsage(EnvironmentEntity environment, String projectKey) {
        boolean everywhere = scope(projectKey) == null;
        List<ProjectEntity> projects = everywhere ? projectService.getAllProjects()
                : projectService.getProject(projectKey, false).stream().toList();
        List<String> repos = new ArrayList<>();
        Map<String, String> usedInProjects = new LinkedHashMap<>();
        for (ProjectEntity project : projects) {
            List<String> attached = repositoriesAttached(project, environment);
            repos.addAll(attached);
            if (!attached.isEmpty() && !DEFAULT_PROJECT_KEY.equalsIgnoreCase(project.getProjectKey())) {
                usedInProjects.put(project.getProjectKey(), project.getName());
            }
        }
        List<String> roles = projectService.getProjectRoles(everywhere ? DEFAULT_PROJECT_KEY : projectKey).getRoles().stream()
                .filter(role -> grantsIn(role, environment))
                .map(RoleEntity::getName)
                .toList();
        List<String> lifecycles = lifecycleService.getLifecyclesUsing(environment.getId()).stream()
                .filter(lifecycle -> everywhere || lifecycle.equals(scope(projectKey)))
                .toList();
        return EnvironmentDetailsEntity.builder()
                .environment(environment)
                .repos(repos)
                .roles(roles)
                .usedInProjects(usedInProjects)
                .usedInLifecycles(lifecycles)
                .build();
    }

    /**
     * The ids of the environments usable in the project, each with its name.
     */
    public Map<String, String> getAllowedEnvIdMap(String projectKey) {
        Map<String, String> ids = new LinkedHashMap<>();
        getEnvironments(projectKey).forEach(environment -> ids.put(environment.getId(), environment.getName()));
        return ids;
    }

    /**
     * The names of the environments usable in the projects, each with its id.
     */
    public Map<String, String> getAllowedEnvNameMapForProjectKeys(Collection<String> projectKeys) {
        Map<String, String> names = new LinkedHashMap<>();
        projectKeys.stream().flatMap(projectKey -> getEnvironments(projectKey).stream())
                .forEach(environment -> names.put(environment.getName(), environment.getId()));
        return names;
    }

    /**
     * An environment of the project itself (global ones for "default").
     *
     * @throws NotFoundException when there is none of that name
     */
    protected EnvironmentEntity find(String projectKey, String name) {
        return environments.stream()
                .filter(environment -> Objects.equals(environment.getProjectKey(), scope(projectKey)) && environment.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Environment '" + name + "' not found"));
    }

    private EnvironmentEntity findById(String projectKey, String id) {
        return own(projectKey).stream()
                .filter(environment -> environment.getId().equalsIgnoreCase(String.valueOf(id)))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Environment with id '" + id + "' not found"));
    }

    /**
     * The project's own environments (the global ones for "default"), in their order.
     */
    private List<EnvironmentEntity> own(String projectKey) {
        return environments.stream()
                .filter(environment -> Objects.equals(environment.getProjectKey(), scope(projectKey)))
                .sorted(Comparator.comparingInt(EnvironmentEntity::getOrder))
                .toList();
    }

    /**
     * Stores the changed environment in place of the current one; answers a copy.
     */
    private EnvironmentEntity replace(EnvironmentEntity current, EnvironmentEntity changed) {
        environments.set(environments.indexOf(current), changed);
        return changed.toBuilder().build();
    }

    /**
     * A global name is free when no environment has it; a project's, when neither a global nor
     * another of the project's environments has it.
     */
    private void assertNameFree(String projectKey, String name, EnvironmentEntity current) {
        String scope = scope(projectKey);
        boolean taken = environments.stream()
                .filter(environment -> environment != current)
                .filter(environment -> scope == null || isGlobal(environment) || scope.equals(environment.getProjectKey()))
                .anyMatch(environment -> environment.getName().equalsIgnoreCase(name));
        if (taken) {
            throw new ClientErrorException("Environment '" + name + "' already exists", Response.Status.CONFLICT);
        }
    }

    private void assertProjectExists(String projectKey) {
        if (scope(projectKey) != null && projectService.getProject(projectKey, false).isEmpty()) {
            throw new ProjectNotFoundException("Could not find project with key `" + projectKey + "`");
        }
    }

    private String newId(String name) {
        String id = name;
        for (int n = 2; usedIds.contains(id.toLowerCase()); n++) {
            id = name + "-" + n;
        }
        return id;
    }

    /**
     * The project's repositories attached to the environment (they keep its id).
     */
    private static List<String> repositoriesAttached(ProjectEntity project, EnvironmentEntity environment) {
        ProjectResourcesEntity repositories = project.getResources() == null ? null : project.getResources().get(ResourceType.REPO.getKey());
        if (repositories == null || repositories.getResources() == null) {
            return List.of();
        }
        return repositories.getResources().values().stream()
                .filter(repository -> repository.getEnvironments() != null && repository.getEnvironments().contains(environment.getId()))
                .map(ProjectResourceEntity::getResourceName)
                .toList();
    }

    private static boolean grantsIn(RoleEntity role, EnvironmentEntity environment) {
        return role.getEnvironmentActions() != null
                && role.getEnvironmentActions().stream().anyMatch(actions -> Objects.equals(actions.getId(), environment.getId()));
    }

    private static boolean isGlobal(EnvironmentEntity environment) {
        return environment.getProjectKey() == null;
    }

    private static boolean inProject(EnvironmentEntity environment, String projectKey) {
        return scope(projectKey) != null && scope(projectKey).equals(environment.getProjectKey());
    }

    /**
     * The project key environments are stored under; null for the global ones.
     */
    private static String scope(String projectKey) {
        return StringUtils.isBlank(projectKey) || DEFAULT_PROJECT_KEY.equalsIgnoreCase(projectKey) ? null : projectKey.toLowerCase();
    }

}
