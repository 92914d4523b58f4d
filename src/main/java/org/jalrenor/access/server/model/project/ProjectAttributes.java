/*
 * Carries a partial update of a project; the flags are boxed Booleans, not the primitives of
 * ProjectEntity, so that an absent value can be told apart from false.
 */
package org.jalrenor.access.server.model.project;

import lombok.Builder;
import lombok.Value;

/**
 * The editable attributes of a project. A null field means "leave as it is".
 */
@Value
@Builder
public class ProjectAttributes {
    String displayName;
    String description;
    Boolean projectAdminCanManageMembers;
    Boolean projectAdminCanManageResources;
    Boolean projectAdminCanIndexResources;
    Boolean projectAdminCanManageRemoteRepository;
    Boolean projectAdminCanCreateRemoteRepository;
    Boolean projectAdminCanDeleteRemoteRepository;
    Boolean projectAdminCanCreateLocalRepository;
    Boolean projectAdminCanDeleteLocalRepository;
    Boolean projectAdminCanCreateVirtualRepository;
    Boolean projectAdminCanDeleteVirtualRepository;
    /**
     * A null quota also keeps the current one.
     */
    StorageQuotaEntity storageQuota;
}
