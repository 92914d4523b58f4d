package org.jalrenor.access.server.service.projects.permissions;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ResourceType;
import org.jalrenor.access.server.model.Permission;

/**
 * Tells kinds of permission apart. A legacy permission belongs to a project when its custom data
 * names the project under {@value #PROJECT_KEY}; a repository permission lists the repositories it
 * covers under {@value #REPO_KEYS}, comma-separated. The server keeps its own permissions under
 * names that start with {@value #INTERNAL_PERMISSION_PREFIX}.
 */
public final class ProjectPermissionUtils {

    public static final String PROJECT_KEY = "project_key";
    public static final String REPO_KEYS = "repo_keys";
    public static final String INTERNAL_PERMISSION_PREFIX = "internal:";

    private ProjectPermissionUtils() {
    }

    /**
     * Whether, among permissions on the resource type, this is a project's repository permission
     * that covers no repository.
     */
    public static boolean isProjectPermissionWithEmptyOrMissingRepoKeys(Permission permission, ResourceType resourceType) {
        Map<String, String> customData = permission.getCustomData() == null ? Map.of() : permission.getCustomData();
        return resourceType == ResourceType.REPO && StringUtils.isNotBlank(customData.get(PROJECT_KEY))
                && StringUtils.isBlank(customData.get(REPO_KEYS));
    }

    public static boolean isInternalPermission(org.jalrenor.access.server.model.v2.permission.Permission permission) {
        return permission.getName().startsWith(INTERNAL_PERMISSION_PREFIX);
    }
}
