/*
 * MapStruct mapper, generated as a Spring bean, that converts in both directions between internal
 * groups and SCIM group models. toScimGroupModel combines a Group with its member users into the
 * SCIM response shape, and its members expression calls the default toScimMembers method.
 * toGroupSpec turns an incoming SCIM payload into a GroupSpec that can be used to create a group.
 */
package org.jalrenor.access.server.rest.resource.scim;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.glassfish.jersey.internal.guava.Sets;
import org.jalrenor.access.server.model.Group;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.mapper.AccessCentralMapperConfig;
import org.jalrenor.access.server.service.scim.models.ScimGroupResponseModel;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(config = AccessCentralMapperConfig.class, componentModel = "spring")
public interface ScimGroupResourceMapper {

    @Mappings({
        // The group name fills both displayName and id, so SCIM clients address a group by its
        // name. This matches the {groupName} path segment used by the groups resource.
        @Mapping(target = "displayName", source = "group.name"),
        @Mapping(target = "id", source = "group.name"),
        @Mapping(target = "description", source = "group.description"),
        @Mapping(target = "members", expression = "java(toScimMembers(members))"),
    })
    ScimGroupResponseModel toScimGroupModel(Group group, List<User> members);

    @Mappings({
        // In the reverse direction, the client's id is stored as externalId and the name comes
        // from displayName. autoJoin is forced to false and realm to SCIM. realmAttributes is the
        // toString of the schemas collection, and customData is never set.
        @Mapping(target = "name", source = "displayName"),
        @Mapping(target = "autoJoin", constant = "false"),
        @Mapping(target = "description", source = "scimGroupModel.description"),
        @Mapping(target = "externalId", source = "scimGroupModel.id"),
        @Mapping(target = "realm", expression = "java(org.jalrenor.access.model.Realm.SCIM)"),
        @Mapping(target = "realmAttributes", expression = "java(scimGroupModel.getSchemas().toString())"),
        @Mapping(target = "customData", ignore = true),
    })
    GroupSpec toGroupSpec(ScimGroupResponseModel scimGroupModel);

    @Nullable
    default Set<ScimGroupResponseModel.ScimGroupUser> toScimMembers(Collection<? extends User> users) {
        // A null or empty collection yields an empty set rather than null, so the members field is
        // always populated.
        if (CollectionUtils.isEmpty(users)) {
            return Sets.newHashSet();
        }
        // Each username is used as both userId and displayName. Collecting into a hash set means
        // the order of the input users is not kept.
        return users.stream()
            .map(User::getUsername)
            .map(user -> ScimGroupResponseModel.ScimGroupUser.builder().userId(user).displayName(user).build())
            .collect(Collectors.toSet());
    }

}
