/*
 * Declares MapStruct conversions between the REST models and the authentication domain types, for
 * both group settings and single groups. The REST field enabledLdap maps to the domain field
 * ldapSettingKey in both directions, and other fields match by name. Nulls are checked before
 * every assignment, unmapped target properties are ignored, and the implementation is a Spring
 * bean.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        componentModel = "spring")
public interface LdapGroupRestMapper {
    @Mapping(source = "enabledLdap", target = "ldapSettingKey")
    LdapGroupsSetting toEntity(LdapGroupsSettingRestModel from);

    @Mapping(target = "enabledLdap", source = "ldapSettingKey")
    LdapGroupsSettingRestModel toRestModel(LdapGroupsSetting from);

    LdapGroup toEntity(LdapGroupRestModel ldapGroupRestModel);
    LdapGroupRestModel toRestModel(LdapGroup from);
}
