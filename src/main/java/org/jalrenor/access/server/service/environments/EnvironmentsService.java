package org.jalrenor.access.server.service.environments;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.project.EnvironmentEntity;
import org.jalrenor.common.ClockUtils;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * The environments, kept in memory: global ones (the project "default", where DEV and PROD are
 * predefined with their names as ids) and each project's own.
 */
@Primary
@Service
public class EnvironmentsService {

    public static final List<String> GLOBAL_ENVIRONMENTS = List.of("DEV", "PROD");
    private static final String DEFAULT_PROJECT_KEY = "default";

    private final List<EnvironmentEntity> environments = new CopyOnWriteArrayList<>();

    public EnvironmentsService() {
        long now = ClockUtils.epochMillis();
        GLOBAL_ENVIRONMENTS.forEach(name -> environments.add(EnvironmentEntity.builder().id(name).name(name).created(now).modified(now).build()));
    }

    /**
     * The environments usable in the project: the global ones and the project's own.
     */
    public List<EnvironmentEntity> getEnvironments(String projectKey) {
        return environments.stream().filter(environment -> isGlobal(environment) || inProject(environment, projectKey)).toList();
    }

    public synchronized EnvironmentEntity createEnvironment(String projectKey, EnvironmentEntity environment) {
        if (StringUtils.isBlank(environment.getName())) {
            throw new BadRequestException("Environment name is required");
        }
        if (getEnvironments(projectKey).stream().anyMatch(existing -> existing.getName().equalsIgnoreCase(environment.getName()))) {
            throw new ClientErrorException("Environment '" + environment.getName() + "' already exists", Response.Status.CONFLICT);
        }
        long now = ClockUtils.epochMillis();
        EnvironmentEntity created = environment.toBuilder().projectKey(scope(projectKey)).created(now).modified(now).build();
        environments.add(created);
        return created;
    }

    public synchronized void deleteEnvironment(String projectKey, EnvironmentEntity environment) {
        environments.remove(find(projectKey, environment.getName()));
    }

    public synchronized EnvironmentEntity renameEnvironment(String projectKey, String name, String newName) {
        EnvironmentEntity current = find(projectKey, name);
        if (StringUtils.isBlank(newName)) {
            throw new BadRequestException("New environment name is required");
        }
        if (getEnvironments(projectKey).stream().anyMatch(existing -> existing != current && existing.getName().equalsIgnoreCase(newName))) {
            throw new ClientErrorException("Environment '" + newName + "' already exists", Response.Status.CONFLICT);
        }
        EnvironmentEntity renamed = current.toBuilder().name(newName).modified(ClockUtils.epochMillis()).build();
        environments.set(environments.indexOf(current), renamed);
        return renamed;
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
