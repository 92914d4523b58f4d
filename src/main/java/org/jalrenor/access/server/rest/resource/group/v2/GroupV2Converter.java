/*
 * Builds the GroupSpec for updating a stored group by laying an UpdateGroupRequest over the
 * current Group. Name, realm and realm attributes always come from the stored group. Other fields
 * take the request value when it is set and keep the stored value otherwise. Custom data starts as
 * a copy of the group's map, and only the role flags the request carries are overwritten.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.user.UsersUtil;
import org.springframework.stereotype.Component;

@Component
public class GroupV2Converter {

    public GroupSpec toGroupSpec(UpdateGroupRequest groupRequest, Group group) {
        return GroupSpec.builder()
                .name(group.getName())
                .autoJoin(groupRequest.getAutoJoin() != null ? groupRequest.getAutoJoin() : group.isAutoJoin())
                .externalId(groupRequest.getExternalId() != null ? groupRequest.getExternalId() : group.getExternalId())
                .realm(group.getRealm())
                .realmAttributes(group.getRealmAttributes())
                .description(StringUtils.isNotBlank(groupRequest.getDescription()) ? groupRequest.getDescription() : group.getDescription())
                .customData(toCustomData(groupRequest, group.getCustomData().toMapOfStrings()))
                .build();
    }

    /**
     * Writes into a new HashMap, so the map passed in is left unchanged. A null flag leaves its
     * key alone, and a false flag is stored as "false". For example, a stored policy_viewer of
     * "true" becomes "false" when the request's policyViewer is false, and stays "true" when it is
     * null.
     */
    private Map<String, String> toCustomData(UpdateGroupRequest groupRequest, Map<String, String> customData) {
        HashMap<String, String> newCustomData = new HashMap<>(customData);
        if (groupRequest.getAdminPrivileges() != null) {
            newCustomData.put(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), groupRequest.getAdminPrivileges().toString());
        }
        if (groupRequest.getPolicyViewer() != null) {
            newCustomData.put(UsersUtil.BuiltInUserProperty.policy_viewer.name(), groupRequest.getPolicyViewer().toString());
        }
        if (groupRequest.getPolicyManager() != null) {
            newCustomData.put(UsersUtil.BuiltInUserProperty.policy_manager.name(), groupRequest.getPolicyManager().toString());
        }
        if (groupRequest.getWatchManager() != null) {
            newCustomData.put(UsersUtil.BuiltInUserProperty.watch_manager.name(), groupRequest.getWatchManager().toString());
        }
        if (groupRequest.getReportsManager() != null) {
            newCustomData.put(UsersUtil.BuiltInUserProperty.reports_manager.name(), groupRequest.getReportsManager().toString());
        }
        return newCustomData;
    }
}
