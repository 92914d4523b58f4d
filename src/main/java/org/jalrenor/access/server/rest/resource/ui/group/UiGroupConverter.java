/*
 * Spring component between the UI group endpoints and the mapper: it turns create and update
 * requests into group specs, and turns a stored group plus its users and permissions into the
 * details response. For updates it re-applies the stored group's realm data, and for details it
 * fills in the values the mapper leaves empty.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.resource.ui.permission.PermissionResponse;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class UiGroupConverter {

    private final UiGroupSpecMapper uiGroupSpecMapper;

    public UiGroupConverter(UiGroupSpecMapper uiGroupSpecMapper) {
        this.uiGroupSpecMapper = uiGroupSpecMapper;
    }

    /**
     * The mapper leaves realm and realm attributes unset, so the builder calls below are what
     * carry the stored group's values into the updated spec.
     */
    public GroupSpec toGroupSpec(String name, UpdateGroupRequest groupModel, Group originalGroup) {
        GroupSpec groupSpec = uiGroupSpecMapper.toGroupSpec(groupModel, name, originalGroup.getCustomData());
        // Always keep realm and realm attributes immutable for groups.
        return groupSpec.toBuilder()
                .realm(originalGroup.getRealm())
                .realmAttributes(originalGroup.getRealmAttributes())
                .build();
    }

    public GroupSpec toGroupSpec(CreateGroupRequest model) {
        return uiGroupSpecMapper.toGroupSpec(model);
    }

    public GetGroupDetailsResponse toGetGroupDetailsResponse(
            Group group, Collection<User> users, Map<String, Set<PermissionResponse>> permissions, boolean isProjectAdmin, boolean manageWebhook
    ) {
        GetGroupDetailsResponse response = uiGroupSpecMapper.toGroupSpec(group);
        // Usernames are collected into a set, so duplicate users collapse to one entry; an empty
        // collection gives an empty set.
        Set<String> members = users.stream().map(User::getUsername).collect(Collectors.toSet());
        return response.toBuilder()
                .usersInGroup(members)
                .manageResources(isProjectAdmin)
                .permissions(permissions)
                .manageWebhook(manageWebhook)
                .build();
    }
}
