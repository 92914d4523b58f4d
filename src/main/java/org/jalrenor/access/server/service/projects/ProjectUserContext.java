package org.jalrenor.access.server.service.projects;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.server.model.project.StorageQuotaEntity;

/**
 * A project as seen by the logged-in user: what its admins may do, whether the user is one of
 * them, and who the admins are.
 */
@Value
@Builder
public class ProjectUserContext {
    String name;
    String description;
    String projectKey;
    StorageQuotaEntity storageQuota;
    AdminPrivileges adminPrivileges;
    AdminMembers adminMembers;

    /**
     * What the project's admins may do, and whether the current user is a project admin.
     */
    @Value
    @Builder
    public static class AdminPrivileges {
        boolean canManageMembers;
        boolean canManageResources;
        boolean canIndexResources;
        boolean projectAdmin;
    }

    /**
     * The names of the users and groups that are admins of the project.
     */
    @Value
    @Builder
    public static class AdminMembers {
        Set<String> users;
        Set<String> groups;
    }
}
