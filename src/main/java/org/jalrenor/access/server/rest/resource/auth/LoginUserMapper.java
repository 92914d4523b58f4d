/*
 * MapStruct mapper, generated as a Spring bean, that builds the base UI user response from a login
 * user, a user resource or a bare username. It fills only fields it can map; target fields it
 * cannot map are left unset without warnings, and null sources are checked before assignment.
 * UiUsersConverter calls it first and then overrides role, permission and group flags.
 */
package org.jalrenor.access.server.rest.resource.auth;

import java.util.Set;
import java.util.stream.Collectors;

import org.jalrenor.access.rest.user.UiLoggedInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserGroupInUserResponse;
import org.jalrenor.access.server.rest.resource.ui.user.UserResponse;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingConstants;
import org.mapstruct.Mappings;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
        config = AccessCentralMapperConfig.class,
        componentModel = MappingConstants.ComponentModel.SPRING,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        unmappedTargetPolicy = ReportingPolicy.IGNORE
)
public interface LoginUserMapper {
    @Mappings({
            // Expired credentials are the negation of account-non-expired, and the user exists in
            // the database unless it is transient; both profile flags copy updatableProfile.
            @Mapping(target = "credentialsExpired", expression = "java(!user.isAccountNonExpired())"),
            @Mapping(target = "disableUIAccess", source = "blockedUiAccess"),
            @Mapping(target = "existsInDB", expression = "java(!user.isTransientUser())"),
            @Mapping(target = "lastLoggedInMillis", source = "lastLoginTime"),
            @Mapping(target = "name", source = "username"),
            @Mapping(target = "profileUpdatable", source = "updatableProfile"),
            @Mapping(target = "requireProfilePassword", source = "updatableProfile"),
            @Mapping(target = "internalPasswordDisabled", source = "disabledPassword"),
    })
    UiLoggedInUserResponse toUiLoggedInUserResponse(LoginUser user);

    /**
     * The additionalGroups context is not read by these mappings: groups holds only the user's own
     * group names, and UiUsersConverter merges the extra groups afterwards.
     */
    @Mappings({
            @Mapping(target = "name", source = "username"),
            @Mapping(target = "groups", expression = "java(getGroupNames(user))")
    })
    UiLoggedInUserResponse toUiUserResponse(UserResponse user, @Context Set<String> additionalGroups);

    /**
     * Only the name is set from the username string; the converter supplies all other fields.
     */
    @Mapping(target = "name", source = "username")
    UiLoggedInUserResponse toUiTransientUserResponse(String username);

    /**
     * Collects group names into a set, so duplicate names collapse into one entry; the user's
     * group list must be non-null.
     */
    default Set<String> getGroupNames(UserResponse user) {
        return user.getGroups().stream().map(UserGroupInUserResponse::getName).collect(Collectors.toSet());
    }
}
