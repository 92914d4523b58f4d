/*
 * Maps between the group model and the v2 REST types: Group to GroupResponse, CreateGroupRequest
 * to GroupSpec, and GroupWithPermissions to a record carrying its URI. Role flags live in the
 * group's custom data as string values keyed by built-in user property names. The default methods
 * write those keys from request booleans and read them back as booleans, and the mapping
 * expressions call them. Groups created through this mapper always get the internal realm.
 */
package org.jalrenor.access.server.rest.resource.group.v2;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.rest.group.v2.GroupRecordResponse;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.GroupWithPermissions;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.user.UsersUtil;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.springframework.web.util.UriUtils;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface GroupsModelMapper {
    /**
     * The trailing slash lets toGroupUri append the encoded name directly as the last path
     * segment.
     */
    String ACCESS_API_V2_GROUPS_URI = "/access/api/v2/groups/";

    @Mappings({
            // These string keys equal the BuiltInUserProperty constant names that toCustomData
            // writes, so the two sides stay in step.
            @Mapping(target = "adminPrivileges", expression = "java(fromCustomData(group.getCustomData(), \"artifactory_admin\"))"),
            @Mapping(target = "realm", expression = "java(group.getRealm())"),
            @Mapping(target = "reportsManager", expression = "java(fromCustomData(group.getCustomData(), \"reports_manager\"))"),
            @Mapping(target = "watchManager", expression = "java(fromCustomData(group.getCustomData(), \"watch_manager\"))"),
            @Mapping(target = "policyManager", expression = "java(fromCustomData(group.getCustomData(), \"policy_manager\"))"),
            @Mapping(target = "policyViewer", expression = "java(fromCustomData(group.getCustomData(), \"policy_viewer\"))")
    })
    GroupResponse toGroupModel(Group group, Set<String> members, Boolean manageResources, Boolean manageWebhook);

    @Mappings({
            // Realm is forced to internal whatever the request holds, and realm attributes are
            // left unset.
            @Mapping(target = "customData", expression = "java(toCustomData(groupRequest))"),
            @Mapping(target = "realm", expression = "java(toDefaultInternalRealm())"),
            @Mapping(target = "realmAttributes", ignore = true)
    })
    GroupSpec toGroupSpec(CreateGroupRequest groupRequest);

    /**
     * Converts a group to a group record response object.
     *
     * @param group - The group to convert.
     * @return The group record.
     */
    @Mappings({
            @Mapping(target = "uri", expression = "java(toGroupUri(group))"),
            @Mapping(target = "groupName", source = "group.name")
    })
    GroupRecordResponse toGroupRecordResponseModel(GroupWithPermissions group);

    /**
     * Creates the URI of the group.
     *
     * @param group Group to deduce the URI.
     * @return The group url, relative to context.
     */
    default String toGroupUri(GroupWithPermissions group) {
        // Only the name is path-encoded, e.g. "dev team" gives "/access/api/v2/groups/dev%20team".
        // A slash in the name is encoded too, so the name stays a single path segment.
        return ACCESS_API_V2_GROUPS_URI + UriUtils.encodePathSegment(group.getName(), StandardCharsets.UTF_8);
    }

    /**
     * parseBoolean is true only for "true" in any letter case. A missing key returns null, which
     * parses as false, and so does "yes". A group with no custom data for a role therefore reads
     * as lacking it.
     */
    default boolean fromCustomData(CustomData customData, String target) {
        return Boolean.parseBoolean(customData.toMapOfStrings().get(target));
    }

    /**
     * Only true flags are written, so a false role leaves no key. fromCustomData reads that
     * absence back as false.
     */
    default Map<String, String> toCustomData(CreateGroupRequest groupRequest) {
        Map<String, String> customData = new HashMap<>();
        if (groupRequest.isAdminPrivileges()) {
            customData.put(UsersUtil.BuiltInUserProperty.artifactory_admin.name(), "true");
        }
        if (groupRequest.isPolicyManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.policy_manager.name(), "true");
        }
        if (groupRequest.isPolicyViewer()) {
            customData.put(UsersUtil.BuiltInUserProperty.policy_viewer.name(), "true");
        }
        if (groupRequest.isReportsManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.reports_manager.name(), "true");
        }
        if (groupRequest.isWatchManager()) {
            customData.put(UsersUtil.BuiltInUserProperty.watch_manager.name(), "true");
        }
        return customData;
    }

    default Realm toDefaultInternalRealm() {
        return Realm.INTERNAL;
    }
}
