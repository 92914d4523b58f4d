/*
 * Converts between the v2 user REST payloads and the server's user models. toUserSpec turns a
 * create request into a UserSpec that is always enabled and in the internal realm, with the
 * request's role flags folded into custom data by the inherited getStringCustomDatumSpecMap.
 * toUserResponse and toUserRecordResponseModel read a stored User back: role flags are parsed from
 * its custom data, and access flags come from the caller. The annotations bind target fields to
 * the default helpers below, and UserV2SpecMapperImpl calls those same helpers.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.rest.user.v2.CreateUserRequest;
import org.jalrenor.access.rest.user.v2.UserRecordResponse;
import org.jalrenor.access.rest.user.v2.UserResponse;
import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserGroup;
import org.jalrenor.access.server.rest.resource.ui.user.UserBaseMapper;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.springframework.web.util.UriUtils;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface UserV2SpecMapper extends UserBaseMapper {

    /**
     * Base path for toUserUri; the trailing slash lets the encoded username be appended directly.
     */
    String ACCESS_API_V2_USERS_URI = "/access/api/v2/users/";

    /**
     * Status and realm are fixed values whatever the request holds, and the ignored targets are
     * left unset in the spec.
     */
    @Mappings({
            @Mapping(target = "status", expression = "java(toStatusEnabled())"),
            @Mapping(target = "realm", expression = "java(toRealmInternal())"),
            @Mapping(target = "firstName", ignore = true),
            @Mapping(target = "lastName", ignore = true),
            @Mapping(target = "passwordExpired", ignore = true),
            @Mapping(target = "allowedIps", ignore = true),
            @Mapping(target = "shouldInvite", ignore = true),
            @Mapping(target = "source", ignore = true),
            @Mapping(target = "customData", expression = "java(toCustomData(userRequest))")

    })
    UserSpec toUserSpec(CreateUserRequest userRequest);

    /**
     * Each role flag is looked up by its own custom data key, so a missing key reads as false. The
     * five boolean parameters not listed here fill the response fields with the same names.
     */
    @Mappings({
            @Mapping(target = "admin", expression = "java(fromCustomData(user.getCustomData(), \"artifactory_admin\"))"),
            @Mapping(target = "internalPasswordDisabled", expression = "java(fromCustomData(user.getCustomData(), \"disabled_password\"))"),
            @Mapping(target = "disableUiAccess", expression = "java(fromCustomData(user.getCustomData(), \"blockUiView\"))"),
            @Mapping(target = "profileUpdatable", expression = "java(fromCustomData(user.getCustomData(), \"updatable_profile\"))"),
            @Mapping(target = "lastLoggedIn", expression = "java(toLastLoggedIn(user))"),
            @Mapping(target = "passwordLastModified", expression = "java(toPasswordLastModified(user))"),
            @Mapping(target = "groups", expression = "java(toGroups(user))"),
            @Mapping(target = "policyViewer", expression = "java(fromCustomData(user.getCustomData(), \"policy_viewer\"))"),
            @Mapping(target = "watchManager", expression = "java(fromCustomData(user.getCustomData(), \"watch_manager\"))"),
            @Mapping(target = "reportsManager", expression = "java(fromCustomData(user.getCustomData(), \"reports_manager\"))"),
            @Mapping(target = "policyManager", expression = "java(fromCustomData(user.getCustomData(), \"policy_manager\"))")

    })
    UserResponse toUserResponse(User user, boolean effectiveAdmin, boolean resourcesManager, boolean manageWebhook, boolean platformAuditor, boolean passwordExpired);

    /**
     * The uri is built from the username, so users with the same username get the same uri.
     */
    @Mapping(target = "uri", expression = "java(toUserUri(user))")
    UserRecordResponse toUserRecordResponseModel(User user);

    /**
     * encodePathSegment percent-encodes characters not allowed in a path segment, e.g. username "a b"
     * gives "/access/api/v2/users/a%20b".
     */
    default String toUserUri(User user) {
        return ACCESS_API_V2_USERS_URI + UriUtils.encodePathSegment(user.getUsername(), StandardCharsets.UTF_8);
    }

    /**
     * This constant is used for every spec built by toUserSpec.
     */
    default Realm toRealmInternal() {
        return Realm.INTERNAL;
    }

    default UserStatus toStatusEnabled() {
        return UserStatus.ENABLED;
    }

    default long toLastLoggedIn(User user) {
        return user.getLastLoginTime();
    }

    default long toPasswordLastModified(User user) {
        return user.getPasswordLastModified();
    }

    /**
     * Collecting to a Set merges duplicate group names into one entry. getGroups must not return
     * null.
     */
    default Set<String> toGroups(User user) {
        return user.getGroups().stream().map(UserGroup::getName).collect(Collectors.toSet());
    }

    /**
     * Boolean.parseBoolean gives true only for "true", ignoring case, so an absent key (null),
     * "yes" or "1" all give false. customData must not be null.
     */
    default boolean fromCustomData(CustomData customData, String target) {
        return Boolean.parseBoolean(customData.toMapOfStrings().get(target));
    }

    /**
     * Passes the eight request flags in a fixed order to the inherited builder, so this argument
     * order must match that method's parameter list.
     */
    default Map<String, CustomDatumSpec> toCustomData(CreateUserRequest userRequest) {
        return getStringCustomDatumSpecMap(userRequest.isAdmin(), userRequest.getPolicyViewer(), userRequest.getPolicyManager(), userRequest.getWatchManager(), userRequest.getReportsManager(), userRequest.isProfileUpdatable(), userRequest.isDisableUiAccess(), userRequest.isInternalPasswordDisabled());
    }
}
