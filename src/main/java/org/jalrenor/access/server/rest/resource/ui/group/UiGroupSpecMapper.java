/*
 * Declares the MapStruct mappings between UI group requests, the service-level group spec and the
 * details response, with default methods that translate boolean role flags to and from the group's
 * string custom data. Creation writes only the flags that are set, update rewrites the built-in
 * keys on a copy of the stored data, and reading treats an absent key as false. Realm fields are
 * never mapped here and are left to the caller.
 */
package org.jalrenor.access.server.rest.resource.ui.group;

import java.util.HashMap;
import java.util.Map;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.user.UsersUtil;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UiGroupSpecMapper {

    // Request -> GroupSpec
    @Mappings(value = {
            @Mapping(source = "groupName", target = "name"),
            @Mapping(target = "customData", expression = "java(toCustomData(groupRequestModel))"),
            @Mapping(target = "realmAttributes", ignore = true),
            @Mapping(target = "realm", ignore = true),
    })
    GroupSpec toGroupSpec(CreateGroupRequest groupRequestModel);

    /**
     * Description, external id and auto-join come from the request, the name from the separate
     * argument, and custom data is merged into the stored data rather than replaced.
     */
    @Mappings(value = {
            @Mapping(target = "realmAttributes", ignore = true),
            @Mapping(target = "realm", ignore = true),
            @Mapping(target = "customData", expression = "java(toCustomData(groupRequest, originalGroupCustomData))"),
            @Mapping(target = "name", source = "name"),
    })
    GroupSpec toGroupSpec(UpdateGroupRequest groupRequest, String name, CustomData originalGroupCustomData);

    // Group -> Response
    @Mappings(value = {
            @Mapping(target = "reportsManager", expression = "java(fromCustomData(model.getCustomData(), \"reports_manager\"))"),
            @Mapping(target = "policyManager", expression = "java(fromCustomData(model.getCustomData(), \"policy_manager\"))"),
            @Mapping(target = "policyViewer", expression = "java(fromCustomData(model.getCustomData(), \"policy_viewer\"))"),
            @Mapping(target = "watchManager", expression = "java(fromCustomData(model.getCustomData(), \"watch_manager\"))"),
            @Mapping(target = "adminPrivileges", expression = "java(fromCustomData(model.getCustomData(), \"artifactory_admin\"))"),
            // Members are not resolved here; the set starts empty.
            @Mapping(target = "usersInGroup", expression = "java(java.util.Set.of())"),
            @Mapping(target = "permissions", ignore = true),
            @Mapping(target = "manageResources", ignore = true),
            @Mapping(target = "manageWebhook", ignore = true),
    })
    GetGroupDetailsResponse toGroupSpec(Group model);

    /**
     * Any value other than a case-insensitive "true", including a missing key that yields null,
     * parses as false, so a group without the entry reports the flag as off.
     */
    default boolean fromCustomData(CustomData customData, String target) {
        return Boolean.parseBoolean(customData.toMapOfStrings().get(target));
    }

    /**
     * Builds fresh custom data for a new group: false flags add no key at all, so a group created
     * with every flag off gets an empty map.
     */
    default Map<String, String> toCustomData(CreateGroupRequest groupRequestModel) {
        Map<String, String> customData = new HashMap<>();

        if (groupRequestModel.isAdminPrivileges()) {
            customData.put(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true");
        }

        // A policy manager is also given the viewer key: a request with policyManager true and
        // policyViewer false still yields both keys set to "true".
        if (groupRequestModel.isPolicyManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.policy_manager.name(), "true");
            customData.put(UsersUtil.BuiltInUserProperty.policy_viewer.name(), "true");
        }
        if (groupRequestModel.isPolicyViewer()) {
            customData.put(UsersUtil.BuiltInUserProperty.policy_viewer.name(), "true");
        }
        if (groupRequestModel.isReportsManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.reports_manager.name(), "true");
        }
        if (groupRequestModel.isWatchManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.watch_manager.name(), "true");
        }
        return customData;
    }

    default Map<String, String> toCustomData(UpdateGroupRequest groupRequestModel, CustomData originalGroupCustomData) {
        // Update built-in attributes on a copy of the original custom data
        Map<String, String> customData = new HashMap<>(originalGroupCustomData.toMapOfStrings());
        // Each built-in key is set or removed from its own flag alone, while keys the UI does not
        // manage survive from the copy; the five calls touch distinct keys, so their order does
        // not matter.
        updateCustomData(
                customData,
                UsersUtil.BuiltInUserProperty.artifactory_admin,
                groupRequestModel.isAdminPrivileges()
        );
        updateCustomData(
                customData,
                UsersUtil.BuiltInUserProperty.policy_manager,
                groupRequestModel.isPolicyManager()
        );
        updateCustomData(
                customData,
                UsersUtil.BuiltInUserProperty.policy_viewer,
                groupRequestModel.isPolicyViewer()
        );
        updateCustomData(
                customData,
                UsersUtil.BuiltInUserProperty.reports_manager,
                groupRequestModel.isReportsManager()
        );
        updateCustomData(
                customData,
                UsersUtil.BuiltInUserProperty.watch_manager,
                groupRequestModel.isWatchManager()
        );
        return customData;
    }

    /**
     * compute with a null result removes the entry, so a false flag deletes the key instead of
     * storing "false"; for example, {policy_viewer=true, x=1} with every flag false becomes {x=1}.
     */
    private void updateCustomData(Map<String, String> customData, UsersUtil.BuiltInUserProperty key, Boolean shouldUpdate) {
        customData.compute(key.name(), (k, v) -> shouldUpdate ? "true" : null);
    }
}
