/*
 * Implementation of the group mapper interface, registered as a Spring bean, that copies request
 * and model fields one by one onto builders and hands the flag translation to the interface's
 * default methods. Null inputs yield null, and fields the interface marks as ignored are never set
 * on the builder.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import java.util.Set;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.springframework.stereotype.Component;

@Component
public class UiGroupSpecMapperImpl implements UiGroupSpecMapper {

    @Override
    public GroupSpec toGroupSpec(CreateGroupRequest groupRequestModel) {
        if (groupRequestModel == null) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();

        groupSpec.name(groupRequestModel.getGroupName());
        groupSpec.description(groupRequestModel.getDescription());
        groupSpec.autoJoin(groupRequestModel.isAutoJoin());
        groupSpec.externalId(groupRequestModel.getExternalId());
        // Realm and realm attributes are never set here, matching the ignored targets in the
        // interface.
        groupSpec.customData(toCustomData(groupRequestModel));

        return groupSpec.build();
    }

    @Override
    public GroupSpec toGroupSpec(UpdateGroupRequest groupRequest, String name, CustomData originalGroupCustomData) {
        // Returns null only when all three inputs are null; a null request alone skips the
        // description, auto-join and external id below.
        if (groupRequest == null && name == null && originalGroupCustomData == null) {
            return null;
        }

        GroupSpec.Builder groupSpec = GroupSpec.builder();
        if (groupRequest != null) {
            groupSpec.description(groupRequest.getDescription());
            groupSpec.autoJoin(groupRequest.isAutoJoin());
            groupSpec.externalId(groupRequest.getExternalId());
        }
        groupSpec.name(name);
        groupSpec.customData(toCustomData(groupRequest, originalGroupCustomData));
        return groupSpec.build();
    }

    @Override
    public GetGroupDetailsResponse toGroupSpec(Group model) {
        if (model == null) {
            return null;
        }

        GetGroupDetailsResponse.GetGroupDetailsResponseBuilder getGroupDetailsResponse = GetGroupDetailsResponse.builder();

        getGroupDetailsResponse.name(model.getName());
        getGroupDetailsResponse.description(model.getDescription());
        getGroupDetailsResponse.externalId(model.getExternalId());
        getGroupDetailsResponse.autoJoin(model.isAutoJoin());
        getGroupDetailsResponse.realm(model.getRealm());
        // Each flag is looked up by its snake_case key in the stored custom data; a missing key
        // reads as false.
        getGroupDetailsResponse.reportsManager(fromCustomData(model.getCustomData(), "reports_manager"));
        getGroupDetailsResponse.policyManager(fromCustomData(model.getCustomData(), "policy_manager"));
        getGroupDetailsResponse.policyViewer(fromCustomData(model.getCustomData(), "policy_viewer"));
        getGroupDetailsResponse.watchManager(fromCustomData(model.getCustomData(), "watch_manager"));
        getGroupDetailsResponse.adminPrivileges(fromCustomData(model.getCustomData(), "artifactory_admin"));
        // Set.of() is immutable, so the converter replaces this set through toBuilder rather than
        // adding to it; permissions and the two manage flags stay null or false.
        getGroupDetailsResponse.usersInGroup(Set.of());

        return getGroupDetailsResponse.build();
    }

}
