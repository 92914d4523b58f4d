/*
 * Implements the project mapper contract with builder calls. Each method returns null for a null
 * source, copies plain fields only when they are non-null, and leaves privilege and quota rules to
 * the interface's default methods. toProjectEntity and toProjectAttributes build their quotas
 * through toStorageQuota and toStorageQuotaEdit. toProjectModel uses toAdminPrivileges plus two
 * private helpers that read the nested storage quota without failing when it is absent.
 */
package org.jalrenor.access.server.rest.resource.project;

import java.util.Map;
import java.util.Optional;

import org.jalrenor.access.server.model.project.ProjectAttributes;
import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.springframework.stereotype.Component;

@Component
public class RestProjectMapperImpl implements RestProjectMapper {

    @Override
    public ProjectEntity toProjectEntity(ProjectModel projectModel) {
        if (projectModel == null ) {
            return null;
        }

        ProjectEntity.ProjectEntityBuilder projectEntity = ProjectEntity.builder();

        // The null checks leave builder defaults in place for absent fields. The model's
        // displayName is stored on the entity as name.
        if (projectModel.getDisplayName() != null ) {
            projectEntity.name( projectModel.getDisplayName() );
        }
        if (projectModel.getDescription() != null ) {
            projectEntity.description( projectModel.getDescription() );
        }
        if (projectModel.getProjectKey() != null ) {
            projectEntity.projectKey( projectModel.getProjectKey() );
        }

        // projectModel is non-null here, so toStorageQuota returns a quota object. A new entity
        // therefore always gets a quota, with softLimit false and -1 bytes when the request omits
        // them.
        projectEntity.storageQuota( toStorageQuota( projectModel ) );
        // With true as the create flag, each privilege the request omits becomes true for the new
        // project.
        projectEntity.projectAdminCanManageMembers( canManageMembers( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanManageResources( canManageResources( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanIndexResources( canIndexResources( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanManageRemoteRepository( canManageRemoteRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanCreateRemoteRepository( canCreateRemoteRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanDeleteRemoteRepository( canDeleteRemoteRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanCreateLocalRepository( canCreateLocalRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanDeleteLocalRepository( canDeleteLocalRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanCreateVirtualRepository( canCreateVirtualRepository( projectModel.getAdminPrivileges(), true ) );
        projectEntity.projectAdminCanDeleteVirtualRepository( canDeleteVirtualRepository( projectModel.getAdminPrivileges(), true ) );

        return projectEntity.build();
    }

    @Override
    public ProjectModel toProjectModel(ProjectEntity project) {
        if ( project == null ) {
            return null;
        }

        ProjectModel.ProjectModelBuilder projectModel = ProjectModel.builder();

        if ( project.getName() != null ) {
            projectModel.displayName( project.getName() );
        }
        // The helper returns null when the entity has no quota, which sends control to the false
        // default below.
        Boolean softLimit = projectStorageQuotaSoftLimit( project );
        if ( softLimit != null ) {
            projectModel.softLimit( softLimit );
        }
        else {
            projectModel.softLimit( false );
        }
        Long storageQuotaBytes = projectStorageQuotaStorageQuotaBytes( project );
        if ( storageQuotaBytes != null ) {
            projectModel.storageQuotaBytes( storageQuotaBytes );
        }
        else {
            // -1 is used when neither a quota object nor a byte count is stored.
            projectModel.storageQuotaBytes( -1L );
        }
        if ( project.getDescription() != null ) {
            projectModel.description( project.getDescription() );
        }
        if ( project.getProjectKey() != null ) {
            projectModel.projectKey( project.getProjectKey() );
        }

        // The quota object itself is passed, so mapStorageQuotaEmailNotification can report true
        // when it is null.
        projectModel.storageQuotaEmailNotification( mapStorageQuotaEmailNotification( project.getStorageQuota() ) );
        projectModel.adminPrivileges( toAdminPrivileges( project ) );

        return projectModel.build();
    }

    @Override
    public AdminPrivileges toAdminPrivileges(ProjectEntity projectEntity) {
        if ( projectEntity == null ) {
            return null;
        }

        AdminPrivileges.AdminPrivilegesBuilder adminPrivileges = AdminPrivileges.builder();

        // Each flag is copied without a null check, unlike the other fields in this class.
        adminPrivileges.manageMembers( projectEntity.isProjectAdminCanManageMembers() );
        adminPrivileges.manageResources( projectEntity.isProjectAdminCanManageResources() );
        adminPrivileges.indexResources( projectEntity.isProjectAdminCanIndexResources() );
        adminPrivileges.manageRemoteRepository( projectEntity.isProjectAdminCanManageRemoteRepository() );
        adminPrivileges.createRemoteRepository( projectEntity.isProjectAdminCanCreateRemoteRepository() );
        adminPrivileges.deleteRemoteRepository( projectEntity.isProjectAdminCanDeleteRemoteRepository() );
        adminPrivileges.createLocalRepository( projectEntity.isProjectAdminCanCreateLocalRepository() );
        adminPrivileges.deleteLocalRepository( projectEntity.isProjectAdminCanDeleteLocalRepository() );
        adminPrivileges.createVirtualRepository( projectEntity.isProjectAdminCanCreateVirtualRepository() );
        adminPrivileges.deleteVirtualRepository( projectEntity.isProjectAdminCanDeleteVirtualRepository() );

        return adminPrivileges.build();
    }

    @Override
    public ProjectAttributes toProjectAttributes(ProjectModel projectModel) {
        if ( projectModel == null ) {
            return null;
        }

        ProjectAttributes.ProjectAttributesBuilder projectAttributes = ProjectAttributes.builder();

        // Only displayName and description are copied here; the edit attributes receive no project
        // key.
        if ( projectModel.getDisplayName() != null ) {
            projectAttributes.displayName( projectModel.getDisplayName() );
        }
        if ( projectModel.getDescription() != null ) {
            projectAttributes.description( projectModel.getDescription() );
        }

        // Privileges the request omits come out null here, unlike the true defaults in
        // toProjectEntity.
        projectAttributes.projectAdminCanManageMembers( canManageMembers( projectModel.getAdminPrivileges(), null ) );
        projectAttributes.projectAdminCanManageResources( canManageResources( projectModel.getAdminPrivileges(), null ) );
        projectAttributes.projectAdminCanIndexResources( canIndexResources( projectModel.getAdminPrivileges(), null ) );
        projectAttributes.projectAdminCanManageRemoteRepository( canManageRemoteRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanCreateRemoteRepository( canCreateRemoteRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanDeleteRemoteRepository( canDeleteRemoteRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanCreateLocalRepository( canCreateLocalRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanDeleteLocalRepository( canDeleteLocalRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanCreateVirtualRepository( canCreateVirtualRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.projectAdminCanDeleteVirtualRepository( canDeleteVirtualRepository( projectModel.getAdminPrivileges(), false ) );
        projectAttributes.storageQuota( toStorageQuotaEdit( projectModel ) );

        return projectAttributes.build();
    }

    @Override
    public StorageQuotaEntity toStorageQuota(ProjectModel projectModel) {
        if ( projectModel == null ) {
            return null;
        }

        StorageQuotaEntity.StorageQuotaEntityBuilder storageQuotaEntity = StorageQuotaEntity.builder();

        // Defaults for a new quota: softLimit false and -1 bytes when the request omits them.
        if ( projectModel.getSoftLimit() != null ) {
            storageQuotaEntity.softLimit( projectModel.getSoftLimit() );
        }
        else {
            storageQuotaEntity.softLimit( false );
        }
        if ( projectModel.getStorageQuotaBytes() != null ) {
            storageQuotaEntity.storageQuotaBytes( projectModel.getStorageQuotaBytes() );
        }
        else {
            storageQuotaEntity.storageQuotaBytes( -1L );
        }

        // Inverts the request's notification flag into the entity's disable flag. A missing flag
        // gives false, which leaves notifications on.
        storageQuotaEntity.disableEmailNotification( Optional.ofNullable( projectModel.getStorageQuotaEmailNotification() ).map( b -> !b ).orElse( false ) );

        return storageQuotaEntity.build();
    }

    @Override
    public StorageQuotaEntity toStorageQuotaEdit(ProjectModel projectModel) {
        if ( projectModel == null ) {
            return null;
        }

        StorageQuotaEntity.StorageQuotaEntityBuilder storageQuotaEntity = StorageQuotaEntity.builder();

        // There are no else branches, so omitted values stay unset on the edit quota.
        if ( projectModel.getSoftLimit() != null ) {
            storageQuotaEntity.softLimit( projectModel.getSoftLimit() );
        }
        if ( projectModel.getStorageQuotaBytes() != null ) {
            storageQuotaEntity.storageQuotaBytes( projectModel.getStorageQuotaBytes() );
        }

        // The same inversion as toStorageQuota, except that a missing flag stays null instead of
        // becoming false.
        storageQuotaEntity.disableEmailNotification( Optional.ofNullable( projectModel.getStorageQuotaEmailNotification() ).map( b -> !b ).orElse( null ) );

        return storageQuotaEntity.build();
    }

    @Override
    public ResourceModel toResourceModel(ProjectResourceEntity projectResourceEntity, Map<String, String> envIdMap) {
        if ( projectResourceEntity == null ) {
            return null;
        }

        ResourceModel.ResourceModelBuilder resourceModel = ResourceModel.builder();

        if ( projectResourceEntity.getResourceName() != null ) {
            resourceModel.resourceName( projectResourceEntity.getResourceName() );
        }

        // The sharing flags are copied without null checks, and sharedWithProjects is passed
        // straight from the getter with no conversion.
        resourceModel.sharedWithAllProjects( projectResourceEntity.isSharedWithAllProjects() );
        resourceModel.sharedReadOnly( projectResourceEntity.isSharedReadOnly() );
        resourceModel.sharedWithProjects( projectResourceEntity.getSharedWithProjects() );
        // envIdMap is only passed through to toEnvironments, which drops environments that have no
        // entry in it.
        resourceModel.environments( toEnvironments( projectResourceEntity.getEnvironments(), envIdMap ) );

        return resourceModel.build();
    }

    /**
     * Reads storageQuota once and returns null when it is absent, so toProjectModel never
     * dereferences a missing quota and can apply its false default.
     */
    private Boolean projectStorageQuotaSoftLimit(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getSoftLimit();
    }

    /**
     * The same null-safe read as above; a null result makes toProjectModel fall back to -1 bytes.
     */
    private Long projectStorageQuotaStorageQuotaBytes(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getStorageQuotaBytes();
    }
}
