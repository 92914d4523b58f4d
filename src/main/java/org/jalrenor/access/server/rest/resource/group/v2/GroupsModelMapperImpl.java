/*
 * Implements GroupsModelMapper by copying fields into Lombok-style builders. Custom-data flags,
 * the realm and the record URI come from the interface's default methods, so both classes share
 * one key set and one URI format.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jalrenor.access.rest.group.v2.GroupRecordResponse;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class GroupsModelMapperImpl implements GroupsModelMapper {

    @Override
    public GroupResponse toGroupModel(Group group, Set<String> members, Boolean manageResources, Boolean manageWebhook) {
        // Null is returned only when all four arguments are null. A null group with members still
        // yields a response holding just those members.
        if (group == null && members == null && manageResources == null && manageWebhook == null) {
            return null;
        }

        GroupResponse.GroupResponseBuilder groupResponse = GroupResponse.builder();

        if (group != null) {
            groupResponse.name(group.getName());
            groupResponse.description(group.getDescription());
            groupResponse.autoJoin(group.isAutoJoin());
            groupResponse.realmAttributes(group.getRealmAttributes());
            groupResponse.externalId(group.getExternalId());
        }
        Set<String> set = members;
        if (set != null) {
            // The LinkedHashSet copy keeps the caller's iteration order. When members is null the
            // builder default, an empty set, applies.
            groupResponse.members(new LinkedHashSet<String>(set));
        }
        // Passed through unchanged, so these two may be null in the response. The custom-data
        // flags below are true or false whenever a group is given.
        groupResponse.manageResources(manageResources);
        groupResponse.manageWebhook(manageWebhook);
        if (group != null) {
            groupResponse.adminPrivileges(fromCustomData(group.getCustomData(), "artifactory_admin"));
            groupResponse.realm(group.getRealm());
            groupResponse.reportsManager(fromCustomData(group.getCustomData(), "reports_manager"));
            groupResponse.watchManager(fromCustomData(group.getCustomData(), "watch_manager"));
            groupResponse.policyManager(fromCustomData(group.getCustomData(), "policy_manager"));
            groupResponse.policyViewer(fromCustomData(group.getCustomData(), "policy_viewer"));
        }

        return groupResponse.build();
    }

    @Override
    public GroupSpec toGroupSpec(CreateGroupRequest groupRequest) {
        if (groupRequest == null) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();

        groupSpec.name(groupRequest.getName());
        groupSpec.description(groupRequest.getDescription());
        // isAutoJoin returns a primitive, so a request without the field creates the group with
        // autoJoin false.
        groupSpec.autoJoin(groupRequest.isAutoJoin());
        groupSpec.externalId(groupRequest.getExternalId());
        // The shared default method supplies custom data, so a new group records only the roles
        // set to true.
        groupSpec.customData(toCustomData(groupRequest));
        // Realm attributes are never set here, matching the ignore rule in the interface.
        groupSpec.realm(toDefaultInternalRealm());

        return groupSpec.build();
    }

    @Override
    public GroupRecordResponse toGroupRecordResponseModel(GroupWithPermissions group) {
        if (group == null) {
            return null;
        }

        GroupRecordResponse.GroupRecordResponseBuilder groupRecordResponse = GroupRecordResponse.builder();

        groupRecordResponse.groupName(group.getName());
        // Only the name is used for the record, and the URI is derived from it by encoding it as
        // one path segment.
        groupRecordResponse.uri(toGroupUri(group));

        return groupRecordResponse.build();
    }
}
