/*
 * Converts between the REST project models and the project entity types as a Spring-managed
 * MapStruct mapper. Creating a project goes through toProjectEntity, which fills omitted admin
 * privileges with true and an omitted quota with defaults through toStorageQuota. Editing goes
 * through toProjectAttributes and toStorageQuotaEdit, which leave omitted values null. Reading
 * goes back through toProjectModel and toAdminPrivileges, inverting the stored email-notification
 * flag. Every privilege expression routes through canManage or resolveRepoPrivilege, and resource
 * mapping carries an environment lookup map as MapStruct context into toEnvironments.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

/**
 * ADDER_PREFERRED fills collection targets through adder methods when they exist. ALWAYS wraps
 * each source read in a null check. IGNORE lets unmapped targets stay unset without a build
 * warning. The spring component model exposes the implementation as an injectable bean.
 */
@Mapper(
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring"
)
public interface RestProjectMapper {

    /**
     * Passing true as the create flag makes each privilege the request omits come out true, so a
     * new project's admin gets every privilege unless the request says otherwise. The storage
     * quota is built by toStorageQuota, which supplies defaults.
     */
    @Mappings({
            // Creating ProjectEntity
            @Mapping(expression = "java(toStorageQuota(projectModel))",
                    target = "storageQuota"),
            @Mapping(expression = "java(canManageMembers(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanManageMembers"),
            @Mapping(expression = "java(canManageResources(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanManageResources"),
            @Mapping(expression = "java(canIndexResources(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanIndexResources"),
            @Mapping(expression = "java(canManageRemoteRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanManageRemoteRepository"),
            @Mapping(expression = "java(canCreateRemoteRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanCreateRemoteRepository"),
            @Mapping(expression = "java(canDeleteRemoteRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanDeleteRemoteRepository"),
            @Mapping(expression = "java(canCreateLocalRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanCreateLocalRepository"),
            @Mapping(expression = "java(canDeleteLocalRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanDeleteLocalRepository"),
            @Mapping(expression = "java(canCreateVirtualRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanCreateVirtualRepository"),
            @Mapping(expression = "java(canDeleteVirtualRepository(projectModel.getAdminPrivileges(), true))",
                    target = "projectAdminCanDeleteVirtualRepository"),
            @Mapping(source = "displayName", target = "name")
    })
    ProjectEntity toProjectEntity(ProjectModel projectModel);

    /**
     * When the entity has no storage quota, softLimit falls back to false and storageQuotaBytes to
     * -1. Email notification is the inverse of the stored disable flag, and the flat privilege
     * flags are nested through toAdminPrivileges.
     */
    @Mappings({
            // Creating ProjectModel
            @Mapping(source = "name", target = "displayName"),
            @Mapping(target = "softLimit", source = "project.storageQuota.softLimit", defaultValue = "false"),
            @Mapping(target = "storageQuotaBytes", source = "project.storageQuota.storageQuotaBytes", defaultValue = "-1L"),
            @Mapping(expression = "java(mapStorageQuotaEmailNotification(project.getStorageQuota()))",
                    target = "storageQuotaEmailNotification"),
            @Mapping(expression = "java(toAdminPrivileges(project))",
                    target = "adminPrivileges")
    })
    ProjectModel toProjectModel(ProjectEntity project);

    /**
     * Renames each flat projectAdminCan flag to its nested AdminPrivileges field. This list has to
     * stay in step with the expressions in toProjectEntity and toProjectAttributes for a value to
     * survive a round trip.
     */
    @Mappings({
            // For AdminPrivileges
            @Mapping(source = "projectAdminCanManageMembers", target = "manageMembers"),
            @Mapping(source = "projectAdminCanManageResources", target = "manageResources"),
            @Mapping(source = "projectAdminCanIndexResources", target = "indexResources"),
            @Mapping(source = "projectAdminCanManageRemoteRepository", target = "manageRemoteRepository"),
            @Mapping(source = "projectAdminCanCreateRemoteRepository", target = "createRemoteRepository"),
            @Mapping(source = "projectAdminCanDeleteRemoteRepository", target = "deleteRemoteRepository"),
            @Mapping(source = "projectAdminCanCreateLocalRepository", target = "createLocalRepository"),
            @Mapping(source = "projectAdminCanDeleteLocalRepository", target = "deleteLocalRepository"),
            @Mapping(source = "projectAdminCanCreateVirtualRepository", target = "createVirtualRepository"),
            @Mapping(source = "projectAdminCanDeleteVirtualRepository", target = "deleteVirtualRepository"),
    })
    AdminPrivileges toAdminPrivileges(ProjectEntity projectEntity);

    /**
     * Edit mapping: passing null (members, resources, indexing) or false (repository privileges)
     * as the create flag makes an omitted privilege come out null instead of defaulted. In
     * resolveRepoPrivilege, false and null give the same result. Quota fields go through
     * toStorageQuotaEdit, which also keeps omitted values null.
     */
    @Mappings({
            // Updating ProjectAttributes
            @Mapping(expression = "java(canManageMembers(projectModel.getAdminPrivileges(), null))",
                    target = "projectAdminCanManageMembers"),
            @Mapping(expression = "java(canManageResources(projectModel.getAdminPrivileges(), null))",
                    target = "projectAdminCanManageResources"),
            @Mapping(expression = "java(canIndexResources(projectModel.getAdminPrivileges(), null))",
                    target = "projectAdminCanIndexResources"),
            @Mapping(expression = "java(canManageRemoteRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanManageRemoteRepository"),
            @Mapping(expression = "java(canCreateRemoteRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanCreateRemoteRepository"),
            @Mapping(expression = "java(canDeleteRemoteRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanDeleteRemoteRepository"),
            @Mapping(expression = "java(canCreateLocalRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanCreateLocalRepository"),
            @Mapping(expression = "java(canDeleteLocalRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanDeleteLocalRepository"),
            @Mapping(expression = "java(canCreateVirtualRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanCreateVirtualRepository"),
            @Mapping(expression = "java(canDeleteVirtualRepository(projectModel.getAdminPrivileges(), false))",
                    target = "projectAdminCanDeleteVirtualRepository"),
            @Mapping(expression = "java(toStorageQuotaEdit(projectModel))",
                    target = "storageQuota")
    })
    ProjectAttributes toProjectAttributes(ProjectModel projectModel);

    // For StorageQuotaEntity
    @Mappings({
            // Used for creating a project
            @Mapping(expression =
                    "java(java.util.Optional.ofNullable(projectModel.getStorageQuotaEmailNotification()).map(b -> !b).orElse(false))",
                    target = "disableEmailNotification"),
            @Mapping(target = "softLimit", source = "projectModel.softLimit", defaultValue = "false"),
            @Mapping(target = "storageQuotaBytes", source = "projectModel.storageQuotaBytes", defaultValue = "-1L")
    })
    StorageQuotaEntity toStorageQuota(ProjectModel projectModel);

    /**
     * Unlike toStorageQuota, nothing is defaulted here: a missing email flag gives a null disable
     * flag, and a missing softLimit or storageQuotaBytes stays unset. The flag is inverted because
     * the model says whether to send notifications, while the entity stores whether to disable
     * them.
     */
    @Mappings({
            // Used for editing a project
            @Mapping(expression =
                    "java(java.util.Optional.ofNullable(projectModel.getStorageQuotaEmailNotification()).map(b -> !b).orElse(null))",
                    target = "disableEmailNotification"),
            @Mapping(target = "softLimit", source = "projectModel.softLimit"),
            @Mapping(target = "storageQuotaBytes", source = "projectModel.storageQuotaBytes")
    })
    StorageQuotaEntity toStorageQuotaEdit(ProjectModel projectModel);

    /**
     * Reverses the stored disable flag: disabled true gives false and disabled false gives true. A
     * missing quota or a missing flag gives true, so notifications read as on by default.
     */
    default boolean mapStorageQuotaEmailNotification(StorageQuotaEntity storageQuotaEntity) {
        if (storageQuotaEntity == null || storageQuotaEntity.getDisableEmailNotification() == null) {
            return true;
        }
        return !storageQuotaEntity.getDisableEmailNotification();
    }

    /**
     * Members, resources and indexing have no fallback privilege. The explicit value wins;
     * otherwise create is returned, which is true on create and null on edit.
     */
    default Boolean canManageMembers(AdminPrivileges adminPrivileges, Boolean create) {
        return canManage(adminPrivileges, AdminPrivileges::getManageMembers, create);
    }

    default Boolean canManageResources(AdminPrivileges adminPrivileges, Boolean create) {
        return canManage(adminPrivileges, AdminPrivileges::getManageResources, create);
    }

    default Boolean canIndexResources(AdminPrivileges adminPrivileges, Boolean create) {
        return canManage(adminPrivileges, AdminPrivileges::getIndexResources, create);
    }

    /**
     * Local, virtual and manage-remote privileges fall back to manageResources. Create-remote and
     * delete-remote fall back first to manageRemoteRepository, then to manageResources.
     */
    default Boolean canManageRemoteRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getManageRemoteRepository,
                AdminPrivileges::getManageResources
        );
    }

    /**
     * Example on create: with createRemoteRepository null, manageRemoteRepository null and
     * manageResources false, the fallback is false. If areRepoPrivilegesNull() returns true, the
     * result is false. If both fallback sources are null, the fallback is null and
     * resolveRepoPrivilege turns it into true.
     */
    default Boolean canCreateRemoteRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getCreateRemoteRepository,
                ap -> Optional.ofNullable(ap.getManageRemoteRepository()).orElse(ap.getManageResources())
        );
    }

    default Boolean canDeleteRemoteRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getDeleteRemoteRepository,
                ap -> Optional.ofNullable(ap.getManageRemoteRepository()).orElse(ap.getManageResources())
        );
    }

    default Boolean canCreateLocalRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getCreateLocalRepository,
                AdminPrivileges::getManageResources
        );
    }

    default Boolean canDeleteLocalRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getDeleteLocalRepository,
                AdminPrivileges::getManageResources
        );
    }

    default Boolean canCreateVirtualRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getCreateVirtualRepository,
                AdminPrivileges::getManageResources
        );
    }

    default Boolean canDeleteVirtualRepository(AdminPrivileges adminPrivileges, Boolean create) {
        return resolveRepoPrivilege(
                adminPrivileges,
                create,
                AdminPrivileges::getDeleteVirtualRepository,
                AdminPrivileges::getManageResources
        );
    }

    /**
     * Optional.map yields empty both when adminPrivileges is null and when the getter returns
     * null. In either case the create argument is returned unchanged, and it may itself be null.
     */
    private Boolean canManage(AdminPrivileges adminPrivileges, Function<AdminPrivileges, Boolean> managePredicate, Boolean create) {
        return Optional.ofNullable(adminPrivileges).map(managePredicate).orElse(create);
    }

    /**
     * Resolution order: with no privileges object, the result is true only when create is TRUE and
     * null otherwise. An explicit value is returned as is, including false. When the value is
     * unset and create is true, the fallback getter is consulted only if areRepoPrivilegesNull()
     * returns true; a null fallback, or a false answer from areRepoPrivilegesNull(), yields true.
     */
    private Boolean resolveRepoPrivilege(
            AdminPrivileges adminPrivileges,
            Boolean create,
            Function<AdminPrivileges, Boolean> getter,
            Function<AdminPrivileges, Boolean> fallbackGetter
    ) {
        // false is a valid result; null means the privilege is left unset.

        if (adminPrivileges == null) {
            // Boolean.TRUE.equals avoids unboxing a null create flag, which would throw
            // NullPointerException.
            return Boolean.TRUE.equals(create) ? true : null;
        }

        Boolean value = getter.apply(adminPrivileges);
        if (value != null) {
            return value;
        }

        // On edit, create is false or null, and both paths end in null, so an omitted repository
        // privilege is left unset.
        if (create != null) {
            if (create) {
                // Example: on create with manageResources false and createLocalRepository null,
                // canCreateLocalRepository returns false when this check passes. Whenever
                // areRepoPrivilegesNull() returns false, the fallback is ignored and the privilege
                // is true.
                if (adminPrivileges.areRepoPrivilegesNull()) {
                    Boolean fallbackValue = fallbackGetter.apply(adminPrivileges);
                    return Optional.ofNullable(fallbackValue).orElse(true);
                }
                return true;
            }
            return null;
        }

        return null;
    }

    @Mappings({
            @Mapping(target = "sharedWithProjects",
                    expression = "java(projectResourceEntity.getSharedWithProjects())"),
            @Mapping(target = "environments",
                    expression = "java(toEnvironments(projectResourceEntity.getEnvironments(), envIdMap))")
    })
    ResourceModel toResourceModel(ProjectResourceEntity projectResourceEntity, @Context Map<String, String> envIdMap);

    /**
     * Translates each environment key through envIdMap and drops keys the map lacks; for example,
     * [A, B] with a map {A→1} gives [1]. A null or empty collection returns an empty list before
     * envIdMap is used. Otherwise envIdMap must be non-null, because binding envIdMap::containsKey
     * on null throws NullPointerException. The list from toList() is unmodifiable.
     */
    default List<String> toEnvironments(Collection<String> environments, @Context Map<String, String> envIdMap) {
        if (CollectionUtils.isEmpty(environments)) {
            return Collections.emptyList();
        }
        return environments.stream()
                .filter(envIdMap::containsKey)
                .map(envIdMap::get)
                .toList();
    }
}
