/*
 * Immutable snapshot of one project's name, description, members, resources, project-admin
 * permission flags and storage quota, written by Jackson with snake_case keys such as
 * project_admin_can_manage_members.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.Map;
import java.util.Set;

import lombok.Value;

/**
 * Get single project details response model.
 */
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class GetProjectDetailsResponse {
    /**
     * With no builder, instances come only from the all-args constructor, whose parameters follow
     * this field order, so reordering fields changes that constructor's signature.
     */
    String name;
    String description;
    Set<MemberModel> users;
    Set<MemberModel> groups;
    Map<String, Set<ResourceModel>> resources;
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
    long storageQuotaBytes;
    boolean softLimit;
}
