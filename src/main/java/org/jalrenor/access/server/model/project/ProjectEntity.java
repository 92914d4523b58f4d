package org.jalrenor.access.server.model.project;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * A stored project: its key, display name, storage quota, what its admins may do, its members
 * (user and group name to membership) and its resources (resource type key to the resources of
 * that type).
 */
@Value
@Builder(toBuilder = true)
public class ProjectEntity {
    String projectKey;
    String name;
    String description;
    StorageQuotaEntity storageQuota;
    boolean projectAdminCanManageMembers;
    boolean projectAdminCanManageResources;
    boolean projectAdminCanIndexResources;
    boolean projectAdminCanManageRemoteRepository;
    boolean projectAdminCanCreateRemoteRepository;
    boolean projectAdminCanDeleteRemoteRepository;
    boolean projectAdminCanCreateLocalRepository;
    boolean projectAdminCanDeleteLocalRepository;
    boolean projectAdminCanCreateVirtualRepository;
    boolean projectAdminCanDeleteVirtualRepository;
    Map<String, ProjectMembership> users;
    Map<String, ProjectMembership> groups;
    Map<String, ProjectResourcesEntity> resources;
}
