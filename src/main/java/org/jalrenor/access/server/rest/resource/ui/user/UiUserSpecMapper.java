/*
 * Declares MapStruct mappings between the UI user requests, the UserSpec service object, and the
 * UI user responses. Role and permission flags are never plain fields on either side; they travel
 * as custom-data entries. On the way in, the toCustomData overloads pack each request's flags into
 * a map through getStringCustomDatumSpecMap, which is inherited from UserBaseMapper. On the way
 * out, toResponse reads each flag back as a boolean by its string key. Targets marked ignore are
 * left unset, and the default methods are the helpers that the expression mappings call.
 * UiUserSpecMapperImpl supplies the concrete Spring component.
 */
package org.jalrenor.access.server.rest.resource.ui.user;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UiUserSpecMapper extends UserBaseMapper {
    /**
     * Maps a create request. Custom data is built from the request's flags, and shouldInvite is
     * fixed to false. Username, password, email, realm, status and groups are copied by matching
     * name.
     */
    @Mappings({
            @Mapping(target = "customData", expression = "java(toCustomData(userRequest))"),
            @Mapping(target = "firstName", ignore = true),
            @Mapping(target = "lastName", ignore = true),
            @Mapping(target = "passwordExpired", ignore = true),
            @Mapping(target = "allowedIps", ignore = true),
            @Mapping(target = "source", ignore = true),
            @Mapping(target = "shouldInvite", constant = "false")
    })
    UserSpec toUserSpec(CreateUserRequest userRequest);

    /**
     * Maps an update request. The mapping matches the create mapping, except that the username
     * comes from the separate parameter rather than from the request body.
     */
    @Mappings({
            @Mapping(target = "customData", expression = "java(toCustomData(userRequest))"),
            @Mapping(target = "firstName", ignore = true),
            @Mapping(target = "lastName", ignore = true),
            @Mapping(target = "passwordExpired", ignore = true),
            @Mapping(target = "allowedIps", ignore = true),
            @Mapping(target = "source", ignore = true),
            @Mapping(target = "shouldInvite", constant = "false"),
            @Mapping(target = "username", source = "username")
    })
    UserSpec toUserSpec(UpdateUserRequest userRequest, String username);

    /**
     * Maps an invite request. The password is a fixed constant, shouldInvite is true, and source
     * is "ui". Realm, status and groups stay unset, so an invited user starts without them.
     */
    @Mappings({
            @Mapping(target = "customData", expression = "java(toCustomData(userRequest))"),
            @Mapping(target = "firstName", ignore = true),
            @Mapping(target = "lastName", ignore = true),
            @Mapping(target = "password", constant = "Password1!"),
            @Mapping(target = "allowedIps", ignore = true),
            @Mapping(target = "realm", ignore = true),
            @Mapping(target = "status", ignore = true),
            @Mapping(target = "passwordExpired", ignore = true),
            @Mapping(target = "groups", ignore = true),
            @Mapping(target = "shouldInvite", constant = "true"),
            @Mapping(target = "source", constant = "ui")
    })
    UserSpec toUserSpec(InviteUserRequest userRequest);

    /**
     * Builds a response by reading each boolean flag from the user's custom data by key, through
     * fromCustomData. Permissions and the other ignored targets keep their builder defaults.
     */
    @Mappings({
            @Mapping(target = "groups", expression = "java(toUiGroups(user.getGroups()))"),
            @Mapping(target = "reportsManager", expression = "java(fromCustomData(user.getCustomData(), \"reports_manager\"))"),
            @Mapping(target = "policyManager", expression = "java(fromCustomData(user.getCustomData(), \"policy_manager\"))"),
            @Mapping(target = "policyViewer", expression = "java(fromCustomData(user.getCustomData(), \"policy_viewer\"))"),
            @Mapping(target = "watchManager", expression = "java(fromCustomData(user.getCustomData(), \"watch_manager\"))"),
            @Mapping(target = "admin", expression = "java(fromCustomData(user.getCustomData(), \"artifactory_admin\"))"),
            @Mapping(target = "internalPasswordDisabled", expression = "java(fromCustomData(user.getCustomData(), \"disabled_password\"))"),
            @Mapping(target = "disableUiAccess", expression = "java(fromCustomData(user.getCustomData(), \"blockUiView\"))"),
            @Mapping(target = "profileUpdatable", expression = "java(fromCustomData(user.getCustomData(), \"updatable_profile\"))"),
            @Mapping(target = "permissions", ignore = true),
            @Mapping(target = "resourcesManager", ignore = true),
            @Mapping(target = "credentialsExpired", ignore = true),
            @Mapping(target = "mfaStatus", ignore = true),
            @Mapping(target = "platformAuditor", ignore = true),
            @Mapping(target = "manageWebhook", ignore = true)
    })
    UserResponse toResponse(User user);

    /**
     * Builds a list record. Groups are flattened to plain names, and admin comes from the caller's
     * isAdmin argument rather than from custom data.
     */
    @Mappings({
            @Mapping(target = "groups", expression = "java(toGroupNames(user.getGroups()))"),
            @Mapping(target = "admin", source = "isAdmin")
    })
    UserRecordInUsersListResponse toUserRecordResponse(User user, boolean isAdmin);

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" gives true,
     * while "yes" or a missing key (null) gives false.
     */
    default boolean fromCustomData(CustomData customData, String target) {
        return Boolean.parseBoolean(customData.toMapOfStrings().get(target));
    }

    default Map<String, CustomDatumSpec> toCustomData(CreateUserRequest userRequest) {
        // Arguments are positional: admin, policy viewer, policy manager, watch manager, reports
        // manager, profile updatable, disable UI access, internal password disabled. Reordering
        // them sends each flag to a different parameter of the helper.
        return getStringCustomDatumSpecMap(userRequest.getAdmin(), userRequest.getPolicyViewer(),
                userRequest.getPolicyManager(), userRequest.getWatchManager(), userRequest.getReportsManager(),
                userRequest.getProfileUpdatable(), userRequest.getDisableUiAccess(), userRequest.getInternalPasswordDisabled());
    }

    default Map<String, CustomDatumSpec> toCustomData(UpdateUserRequest userRequest) {
        return getStringCustomDatumSpecMap(userRequest.getAdmin(), userRequest.getPolicyViewer(),
                userRequest.getPolicyManager(), userRequest.getWatchManager(), userRequest.getReportsManager(),
                userRequest.getProfileUpdatable(), userRequest.getDisableUiAccess(), userRequest.getInternalPasswordDisabled());
    }

    default Map<String, CustomDatumSpec> toCustomData(InviteUserRequest userRequest) {
        // Invite requests supply no values for disable UI access or internal password disabled, so
        // null is passed in those two positions.
        return getStringCustomDatumSpecMap(userRequest.getAdmin(), userRequest.getPolicyViewer(),
                userRequest.getPolicyManager(), userRequest.getWatchManager(), userRequest.getReportsManager(),
                userRequest.getProfileUpdatable(), null, null);
    }

    default Set<String> toGroupNames(Set<? extends UserGroup> userGroups) {
        // Collecting into a Set merges duplicate names into one entry and gives no fixed iteration
        // order.
        return userGroups.stream().map(UserGroup::getName).collect(Collectors.toSet());
    }

    default Set<UserGroupInUserResponse> toUiGroups(Set<? extends UserGroup> userGroups) {
        // Each group is reduced to a response object that carries only its name.
        return userGroups.stream()
                .map(group -> UserGroupInUserResponse.builder().name(group.getName()).build())
                .collect(Collectors.toSet());
    }
}
