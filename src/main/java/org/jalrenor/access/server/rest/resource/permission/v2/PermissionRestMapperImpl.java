/*
 * Spring component that implements the abstract methods of PermissionRestMapper. Each method
 * returns null for null input, copies scalar fields through builders, and hands resources and
 * targets to the interface's default methods. Actions maps are copied into new LinkedHashMaps in
 * both directions. The two spec conversions set the realm to "GLOBAL", matching the interface's
 * @Mapping constants.
 */
package org.jalrenor.access.server.rest.resource.permission.v2;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.common.v2.Action;
import org.jalrenor.access.rest.permission.v2.CreatePermissionRequest;
import org.jalrenor.access.rest.permission.v2.PermissionResponse;
import org.jalrenor.access.rest.permission.v2.Resource;
import org.jalrenor.access.server.model.v2.permission.Actions;
import org.jalrenor.access.server.model.v2.permission.Permission;
import org.jalrenor.access.server.rest.resource.ui.permission.UpsertPermissionRequest;
import org.jalrenor.access.server.service.permission.v2.PermissionSpec;
import org.springframework.stereotype.Component;

@Component
public class PermissionRestMapperImpl implements PermissionRestMapper {

    /**
     * A null request yields null, not an empty spec. Resources go through the interface default,
     * which turns a null map into an empty one.
     */
    @Override
    public PermissionSpec toPermissionSpec(CreatePermissionRequest permissionRequest) {
        if ( permissionRequest == null ) {
            return null;
        }

        PermissionSpec.PermissionSpecBuilder permissionSpec = PermissionSpec.builder();

        permissionSpec.name( permissionRequest.getName() );
        permissionSpec.description( permissionRequest.getDescription() );
        permissionSpec.resources( toPermissionSpecResources( permissionRequest.getResources() ) );
        // Every spec built on this path is placed in the GLOBAL realm.
        permissionSpec.realm( "GLOBAL" );

        return permissionSpec.build();
    }

    /**
     * UI path with an identical shape, but resources pass through toPermissionSpecUiResources, so
     * UI targets get no attributes.
     */
    @Override
    public PermissionSpec toPermissionSpecFromUiRequest(UpsertPermissionRequest permissionRequest) {
        if ( permissionRequest == null ) {
            return null;
        }

        PermissionSpec.PermissionSpecBuilder permissionSpec = PermissionSpec.builder();

        permissionSpec.name( permissionRequest.getName() );
        permissionSpec.description( permissionRequest.getDescription() );
        permissionSpec.resources( toPermissionSpecUiResources( permissionRequest.getResources() ) );
        permissionSpec.realm( "GLOBAL" );

        return permissionSpec.build();
    }

    /**
     * Also copies the audit fields createdBy and modifiedBy. The permission's resources must be
     * non-null, because toPermissionResourcesRest streams the map directly.
     */
    @Override
    public PermissionResponse toPermissionResponse(Permission permission) {
        if ( permission == null ) {
            return null;
        }

        PermissionResponse.PermissionResponseBuilder permissionResponse = PermissionResponse.builder();

        permissionResponse.name( permission.getName() );
        permissionResponse.description( permission.getDescription() );
        permissionResponse.createdBy(permission.getCreatedBy());
        permissionResponse.modifiedBy(permission.getModifiedBy());
        permissionResponse.resources( toPermissionResourcesRest( permission.getResources() ) );

        return permissionResponse.build();
    }

    /**
     * No audit fields are copied, so the result holds only name, description and resources.
     */
    @Override
    public CreatePermissionRequest toPermissionRequest(Permission permission) {
        if ( permission == null ) {
            return null;
        }

        CreatePermissionRequest.CreatePermissionRequestBuilder createPermissionRequest = CreatePermissionRequest.builder();

        createPermissionRequest.name( permission.getName() );
        createPermissionRequest.description( permission.getDescription() );
        createPermissionRequest.resources( toPermissionResourcesRest( permission.getResources() ) );

        return createPermissionRequest.build();
    }

    /**
     * A null resource gives null. Actions are converted back through actionsToActions, and targets
     * through toPermissionTargetResponse, which expands attribute strings into maps.
     */
    @Override
    public Resource toPermissionResourceRest(org.jalrenor.access.server.model.v2.permission.Resource resource) {
        if ( resource == null ) {
            return null;
        }

        Resource.ResourceBuilder resource1 = Resource.builder();

        resource1.actions( actionsToActions( resource.getActions() ) );
        resource1.targets( toPermissionTargetResponse( resource.getTargets() ) );

        return resource1.build();
    }

    /**
     * Converts REST v2 Actions to model Actions. Each map is copied into a new LinkedHashMap that
     * keeps the source's iteration order. Only the outer map is new; the inner Action sets are
     * shared with the source.
     */
    @Override
    public Actions toPermissionActionsResponse(org.jalrenor.access.rest.permission.v2.Actions actions) {
        if ( actions == null ) {
            return null;
        }

        Actions.ActionsBuilder actions1 = Actions.builder();

        Map<String, Set<Action>> users = actions.getUsers();
        // A null users or groups map is left unset on the builder, not replaced by an empty map.
        if ( users != null ) {
            actions1.users( new LinkedHashMap<String, Set<Action>>( users ) );
        }
        Map<String, Set<Action>> groups = actions.getGroups();
        if ( groups != null ) {
            actions1.groups( new LinkedHashMap<String, Set<Action>>( groups ) );
        }

        return actions1.build();
    }

    /**
     * Same copy as the REST overload, for the UI Actions class.
     */
    @Override
    public Actions toPermissionActionsResponse(org.jalrenor.access.server.rest.resource.ui.permission.Actions actions) {
        if ( actions == null ) {
            return null;
        }

        Actions.ActionsBuilder actionsBuilder = Actions.builder();

        Map<String, Set<Action>> users = actions.getUsers();
        if ( users != null ) {
            actionsBuilder.users( new LinkedHashMap<String, Set<Action>>( users ) );
        }
        Map<String, Set<Action>> groups = actions.getGroups();
        if ( groups != null ) {
            actionsBuilder.groups( new LinkedHashMap<String, Set<Action>>( groups ) );
        }

        return actionsBuilder.build();
    }

    /**
     * Converts model Actions back to REST v2 Actions using the same shallow LinkedHashMap copies.
     * It is called from toPermissionResourceRest.
     */
    protected org.jalrenor.access.rest.permission.v2.Actions actionsToActions(Actions actions) {
        if ( actions == null ) {
            return null;
        }

        org.jalrenor.access.rest.permission.v2.Actions.ActionsBuilder actions1 = org.jalrenor.access.rest.permission.v2.Actions.builder();

        Map<String, Set<Action>> users = actions.getUsers();
        if ( users != null ) {
            actions1.users( new LinkedHashMap<String, Set<Action>>( users ) );
        }
        Map<String, Set<Action>> groups = actions.getGroups();
        if ( groups != null ) {
            actions1.groups( new LinkedHashMap<String, Set<Action>>( groups ) );
        }

        return actions1.build();
    }
}
