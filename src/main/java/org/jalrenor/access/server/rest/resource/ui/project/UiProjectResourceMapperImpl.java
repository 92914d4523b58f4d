/*
 * Maps project entities and user contexts to UI responses by copying fields explicitly. Details
 * responses are built through a positional constructor and record responses through builders.
 * Nested collections go through the interface's default helpers. Roles, environments, and admin
 * user and group names are copied into new LinkedHashSets, so the responses hold their own sets.
 * Each single-argument public method returns null for null input, and the two private helpers read
 * quota fields with a null guard on the quota.
 */
package org.jalrenor.access.server.rest.resource.ui.project;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.server.model.project.ProjectEntity;
import org.jalrenor.access.server.model.project.ProjectMembership;
import org.jalrenor.access.server.model.project.ProjectResourceEntity;
import org.jalrenor.access.server.model.project.StorageQuotaEntity;
import org.jalrenor.access.server.service.projects.ProjectUserContext;
import org.springframework.stereotype.Component;

@Component
public class UiProjectResourceMapperImpl implements UiProjectResourceMapper {

    @Override
    public GetProjectDetailsResponse toGetProjectDetailsResponse(ProjectEntity project) {
        if ( project == null ) {
            return null;
        }

        // These defaults are all overwritten before use; storageQuotaBytes starts at 0 but always
        // ends as the quota's byte count or -1.
        boolean softLimit = false;
        long storageQuotaBytes = 0L;
        String name = null;
        String description = null;
        boolean projectAdminCanManageMembers = false;
        boolean projectAdminCanManageResources = false;
        boolean projectAdminCanIndexResources = false;
        boolean projectAdminCanManageRemoteRepository = false;
        boolean projectAdminCanCreateRemoteRepository = false;
        boolean projectAdminCanDeleteRemoteRepository = false;
        boolean projectAdminCanCreateLocalRepository = false;
        boolean projectAdminCanDeleteLocalRepository = false;
        boolean projectAdminCanCreateVirtualRepository = false;
        boolean projectAdminCanDeleteVirtualRepository = false;

        // The flag is unboxed only when present, which avoids a NullPointerException; a missing
        // quota or a null flag leaves softLimit false.
        Boolean softLimit1 = projectStorageQuotaSoftLimit( project );
        if ( softLimit1 != null ) {
            softLimit = softLimit1;
        }
        else {
            softLimit = false;
        }
        // This uses the same fallback but with -1. For example, a quota of 1073741824 bytes passes
        // through unchanged, while a project without a quota gets -1.
        Long storageQuotaBytes1 = projectStorageQuotaStorageQuotaBytes( project );
        if ( storageQuotaBytes1 != null ) {
            storageQuotaBytes = storageQuotaBytes1;
        }
        else {
            storageQuotaBytes = -1L;
        }
        name = project.getName();
        description = project.getDescription();
        // The ten admin permission flags are copied one-to-one from the entity's getters, with no
        // defaults.
        projectAdminCanManageMembers = project.isProjectAdminCanManageMembers();
        projectAdminCanManageResources = project.isProjectAdminCanManageResources();
        projectAdminCanIndexResources = project.isProjectAdminCanIndexResources();
        projectAdminCanManageRemoteRepository = project.isProjectAdminCanManageRemoteRepository();
        projectAdminCanCreateRemoteRepository = project.isProjectAdminCanCreateRemoteRepository();
        projectAdminCanDeleteRemoteRepository = project.isProjectAdminCanDeleteRemoteRepository();
        projectAdminCanCreateLocalRepository = project.isProjectAdminCanCreateLocalRepository();
        projectAdminCanDeleteLocalRepository = project.isProjectAdminCanDeleteLocalRepository();
        projectAdminCanCreateVirtualRepository = project.isProjectAdminCanCreateVirtualRepository();
        projectAdminCanDeleteVirtualRepository = project.isProjectAdminCanDeleteVirtualRepository();
        // These helpers dereference the entity's users, groups and resources maps, so all three
        // must be non-null.
        Set<MemberModel> users = toUserMemberModels( project );
        Set<MemberModel> groups = toGroupMemberModels( project );
        Map<String, Set<ResourceModel>> resources = toResourceTypesMap( project );

        // The arguments are positional and must match the constructor order exactly. Many of them
        // are booleans, so a swapped pair would still compile and would silently exchange two
        // permissions.
        GetProjectDetailsResponse getProjectDetailsResponse = new GetProjectDetailsResponse( name, description, users, groups, resources, projectAdminCanManageMembers, projectAdminCanManageResources, projectAdminCanIndexResources, projectAdminCanManageRemoteRepository, projectAdminCanCreateRemoteRepository, projectAdminCanDeleteRemoteRepository, projectAdminCanCreateLocalRepository, projectAdminCanDeleteLocalRepository, projectAdminCanCreateVirtualRepository, projectAdminCanDeleteVirtualRepository, storageQuotaBytes, softLimit );

        return getProjectDetailsResponse;
    }

    @Override
    public MemberModel toMemberModel(String name, ProjectMembership project) {
        // A member is built when either argument is present; if only the membership is given, the
        // name stays null.
        if ( name == null && project == null ) {
            return null;
        }

        MemberModel.MemberModelBuilder memberModel = MemberModel.builder();
        if ( project != null ) {
            List<String> list = project.getRoles();
            if ( list != null ) {
                // Copying into a LinkedHashSet keeps the role order and drops repeats, e.g.
                // [admin, viewer, admin] becomes {admin, viewer}. A null role list leaves roles
                // unset.
                memberModel.roles( new LinkedHashSet<String>( list ) );
            }
        }
        memberModel.name( name );

        return memberModel.build();
    }

    @Override
    public ResourceModel toResourceModel(ProjectResourceEntity resource) {
        if ( resource == null ) {
            return null;
        }

        ResourceModel.ResourceModelBuilder resourceModel = ResourceModel.builder();

        resourceModel.resourceName( resource.getResourceName() );
        // The copy keeps the response's set separate from the entity's set; a null set leaves the
        // builder's default in place.
        Set<String> set = resource.getEnvironments();
        if ( set != null ) {
            resourceModel.environments( new LinkedHashSet<String>( set ) );
        }

        return resourceModel.build();
    }

    @Override
    public GetProjectsRecordResponse toGetProjectsRecordResponse(ProjectUserContext project) {
        if ( project == null ) {
            return null;
        }

        GetProjectsRecordResponse.GetProjectsRecordResponseBuilder getProjectsRecordResponse = GetProjectsRecordResponse.builder();

        getProjectsRecordResponse.name( project.getName() );
        getProjectsRecordResponse.description( project.getDescription() );
        getProjectsRecordResponse.projectKey( project.getProjectKey() );
        // Privileges, quota, admins and the current-user flag come from the default helpers rather
        // than direct getters; name, description and projectKey above are copied directly.
        getProjectsRecordResponse.canAdminsManageResources( canAdminsManageResources( project ) );
        getProjectsRecordResponse.canAdminsManageMembers( canAdminsManageMembers( project ) );
        getProjectsRecordResponse.canAdminsIndexResources( canAdminsIndexResources( project ) );
        // A null value here means the context has no storage quota, or its quota has no byte
        // count.
        getProjectsRecordResponse.storageQuota( getStorageQuota( project ) );
        getProjectsRecordResponse.admins( toGetProjectsAdminsResponse( project ) );
        getProjectsRecordResponse.isCurrentUserProjectAdmin( isCurrentUserProjectAdmin( project ) );

        return getProjectsRecordResponse.build();
    }

    @Override
    public GetProjectsAdminsResponse toGetProjectsAdminsResponse(ProjectUserContext.AdminMembers adminMembers) {
        if ( adminMembers == null ) {
            return null;
        }

        GetProjectsAdminsResponse.GetProjectsAdminsResponseBuilder getProjectsAdminsResponse = GetProjectsAdminsResponse.builder();

        // Users and groups are copied independently, and each is left unset when its source set is
        // null.
        Set<String> set = adminMembers.getUsers();
        if ( set != null ) {
            getProjectsAdminsResponse.users( new LinkedHashSet<String>( set ) );
        }
        Set<String> set1 = adminMembers.getGroups();
        if ( set1 != null ) {
            getProjectsAdminsResponse.groups( new LinkedHashSet<String>( set1 ) );
        }

        return getProjectsAdminsResponse.build();
    }

    /**
     * Returns null both when the project has no quota and when the quota's flag is null, so the
     * caller cannot tell these cases apart and treats both as false.
     */
    private Boolean projectStorageQuotaSoftLimit(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getSoftLimit();
    }

    /**
     * Works the same way as the soft-limit helper, but for the byte count; the caller turns null
     * into -1.
     */
    private Long projectStorageQuotaStorageQuotaBytes(ProjectEntity projectEntity) {
        StorageQuotaEntity storageQuota = projectEntity.getStorageQuota();
        if ( storageQuota == null ) {
            return null;
        }
        return storageQuota.getStorageQuotaBytes();
    }
}
