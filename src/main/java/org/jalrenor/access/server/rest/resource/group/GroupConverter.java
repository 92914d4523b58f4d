/*
 * Translates between the REST group payloads and the server's group model and service specs.
 * Turning a request into a GroupSpec is delegated to the injected GroupSpecMapper, while the other
 * conversions copy fields one by one with fluent setters. toGroupResponse is static and needs no
 * injected state.
 */
package org.jalrenor.access.server.rest.resource.group;

import org.jalrenor.access.rest.group.GroupRequest;
import org.jalrenor.access.rest.group.GroupResponse;
import org.jalrenor.access.rest.group.ManageGroupMembersRequest;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.ManageGroupMembersSpec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupConverter {
    private final GroupSpecMapper groupSpecMapper;

    @Autowired
    public GroupConverter(GroupSpecMapper groupSpecMapper) {
        this.groupSpecMapper = groupSpecMapper;
    }

    /**
     * The only conversion that uses the injected mapper, so its result depends entirely on
     * GroupSpecMapper.
     */
    public GroupSpec toGroupSpec(GroupRequest model) {
        return groupSpecMapper.toGroupSpec(model);
    }

    public static GroupResponse toGroupResponse(Group group) {
        return new GroupResponse()
                .name(group.getName())
                .description(group.getDescription())
                .autoJoin(group.isAutoJoin())
                .realm(group.getRealm())
                .realmAttributes(group.getRealmAttributes())
                .created(group.getCreated())
                .modified(group.getModified())
                .customData(group.getCustomData().toMapOfStrings());
    }

    /**
     * Copies the same fields as toGroupResponse except created and modified, and returns a
     * GroupRequest that toGroupSpec accepts.
     */
    public GroupRequest toGroupRequest(Group group) {
        return GroupRequest.create()
                .name(group.getName())
                .description(group.getDescription())
                .autoJoin(group.isAutoJoin())
                .realm(group.getRealm())
                .realmAttributes(group.getRealmAttributes())
                .customData(group.getCustomData().toMapOfStrings());
    }

    public ManageGroupMembersSpec toManageGroupMembersSpec(String groupName, ManageGroupMembersRequest requestModel) {
        return new ManageGroupMembersSpec()
                .groupName(groupName)
                .usersToAdd(requestModel.getUsersToAdd())
                .usersToRemove(requestModel.getUsersToRemove());
    }
}
