/*
 * Converts project entities and per-user project contexts into UI response models. For project
 * details, the user and group membership maps become member sets and the per-type resource maps
 * become sets of resource models, with each element passed through the single-item mappings. For
 * the project list, a ProjectUserContext becomes a record response, and its admin privileges,
 * quota and admin members are read through default helpers.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.ProjectResourcesEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.projects.ProjectUserContext;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UiProjectResourceMapper {
    /**
     * If the project has no storage quota, or the quota's values are null, the response gets
     * softLimit false and storageQuotaBytes -1, so -1 marks an unset quota in this response.
     */
    @Mappings({
            @Mapping(target = "users", expression = "java(toUserMemberModels(project))"),
            @Mapping(target = "groups", expression = "java(toGroupMemberModels(project))"),
            @Mapping(target = "resources", expression = "java(toResourceTypesMap(project))"),
            @Mapping(target = "softLimit", source = "project.storageQuota.softLimit", defaultValue = "false"),
            @Mapping(target = "storageQuotaBytes", source = "project.storageQuota.storageQuotaBytes", defaultValue = "-1L")
    })
    GetProjectDetailsResponse toGetProjectDetailsResponse(ProjectEntity project);

    /**
     * The membership-map key becomes the member name and the membership supplies the roles; the
     * result is null only when both arguments are null.
     */
    @Mapping(target = "name", source = "name")
    MemberModel toMemberModel(String name, ProjectMembership project);

    ResourceModel toResourceModel(ProjectResourceEntity resource);

    default Set<MemberModel> toUserMemberModels(ProjectEntity project) {
        return toMemberModels(project.getUsers());
    }

    default Set<MemberModel> toGroupMemberModels(ProjectEntity project) {
        return toMemberModels(project.getGroups());
    }

    default Map<String, Set<ResourceModel>> toResourceTypesMap(ProjectEntity project) {
        return toResourceTypesMap(project.getResources());
    }

    /**
     * A missing quota and a missing byte count both become the same -1 sentinel that the details
     * response uses.
     */
    default long getStorageQuotaBytes(StorageQuotaEntity storageQuota) {
        if (storageQuota == null || storageQuota.getStorageQuotaBytes() == null)
            return -1L;
        return storageQuota.getStorageQuotaBytes();
    }

    /**
     * The map must not be null because entrySet is called on it directly; an empty map gives an
     * empty set.
     */
    default Set<MemberModel> toMemberModels(Map<String, ProjectMembership> membershipMap) {
        return membershipMap.entrySet().stream()
                .map(x -> this.toMemberModel(x.getKey(), x.getValue()))
                .collect(Collectors.toSet());
    }


    /**
     * Collectors.toMap throws on duplicate keys or null values, but neither can happen here: the
     * keys come from a map, and toResourceModels always returns a collected set.
     */
    default Map<String, Set<ResourceModel>> toResourceTypesMap(Map<String, ProjectResourcesEntity> resources) {
        return resources.entrySet().stream()
                .map(x -> Pair.of(x.getKey(), toResourceModels(x.getValue())))
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight));
    }

    /**
     * The inner map's keys are dropped and only its values are kept, so values that map to equal
     * resource models collapse into a single set element.
     */
    default Set<ResourceModel> toResourceModels(ProjectResourcesEntity resources) {
        return resources.getResources().values().stream()
                .map(this::toResourceModel)
                .collect(Collectors.toSet());
    }


    /**
     * Every privilege flag is read from getAdminPrivileges() without a null check, so each context
     * passed here must carry admin privileges.
     */
    @Mappings({
            @Mapping(target = "canAdminsManageResources", expression = "java(canAdminsManageResources(project))"),
            @Mapping(target = "canAdminsManageMembers", expression = "java(canAdminsManageMembers(project))"),
            @Mapping(target = "canAdminsIndexResources", expression = "java(canAdminsIndexResources(project))"),
            @Mapping(target = "storageQuota", expression = "java(getStorageQuota(project))"),
            @Mapping(target = "admins", expression = "java(toGetProjectsAdminsResponse(project))"),
            @Mapping(target = "isCurrentUserProjectAdmin", expression = "java(isCurrentUserProjectAdmin(project))")
    })
    GetProjectsRecordResponse toGetProjectsRecordResponse(ProjectUserContext project);

    GetProjectsAdminsResponse toGetProjectsAdminsResponse(ProjectUserContext.AdminMembers adminMembers);

    /**
     * The whole context is accepted so the record mapping can call this; the AdminMembers overload
     * returns null when the context has no admin members.
     */
    default GetProjectsAdminsResponse toGetProjectsAdminsResponse(ProjectUserContext project) {
        return toGetProjectsAdminsResponse(project.getAdminMembers());
    }

    default boolean canAdminsManageResources(ProjectUserContext project) {
        return project.getAdminPrivileges().isCanManageResources();
    }

    default boolean canAdminsManageMembers(ProjectUserContext project) {
        return project.getAdminPrivileges().isCanManageMembers();
    }

    default boolean canAdminsIndexResources(ProjectUserContext project) {
        return project.getAdminPrivileges().isCanIndexResources();
    }

    default boolean isCurrentUserProjectAdmin(ProjectUserContext project) {
        return project.getAdminPrivileges().isProjectAdmin();
    }

    /**
     * Returns null rather than -1 when there is no quota, unlike the details response; a quota
     * whose byte count is null also yields null.
     */
    default Long getStorageQuota(ProjectUserContext project) {
        if (project.getStorageQuota() == null) {
            return null;
        }
        return project.getStorageQuota().getStorageQuotaBytes();
    }
}
