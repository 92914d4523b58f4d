/*
 * Static helpers for project keys and entities: a uniqueness check run against both project
 * stores, a test for keys meaning the default project, and a copy of a project with its
 * application resources taken out.
 */
package org.jalrenor.access.server.service.projects;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;

public final class ProjectUtils {

    public static final String DEFAULT_PROJECT_KEY = "default";

    private ProjectUtils() {
    }

    /**
     * @throws ClientErrorException (409) when a project of either store has the key or the display name
     */
    public static void validateProjectNameNotExists(String projectKey, String displayName, ProjectService v1, ProjectService v2) {
        // Checks V1 then V2 and stops at the first hit; a store matches if it finds the key or
        // lists an administered project whose name equals the display name ignoring case ('Alpha'
        // conflicts with 'alpha'), skipping projects without a name.
        boolean exists = Stream.of(v1, v2).anyMatch(service -> service.getProject(projectKey, false).isPresent()
                || service.getAdministeredProjects().stream().anyMatch(project -> project.getName() != null && project.getName().equalsIgnoreCase(displayName)));
        if (exists) {
            throw new ClientErrorException("A project with key '" + projectKey + "' or name '" + displayName + "' already exists",
                    Response.Status.CONFLICT);
        }
    }

    /**
     * Whether the key names no project: null, blank or "default".
     */
    public static boolean isDefault(String projectKey) {
        // The comparison with "default" is case-sensitive: null and blank keys count as default,
        // "Default" does not.
        return StringUtils.isBlank(projectKey) || DEFAULT_PROJECT_KEY.equals(projectKey);
    }

    /**
     * The project without its application resources.
     */
    public static ProjectEntity disableApplicationForProject(ProjectEntity project) {
        // Copying into a new ordered map leaves the given project's map untouched when the entry
        // is removed; without an application entry the same resources come back.
        Map<String, ProjectResourcesEntity> resources = new LinkedHashMap<>(project.getResources());
        resources.remove(ResourceType.APPLICATION.getKey());
        return project.toBuilder().resources(resources).build();
    }
}
