/*
 * Declares a MapStruct mapper, registered as a Spring bean, that converts LDAP settings between
 * the entity and REST forms. With the ALWAYS null check, only non-null source properties are
 * copied, and target properties with no source are ignored. The search-pattern mapping hides the
 * manager password.
 */
package org.jalrenor.access.server.rest.resource.ldap.setting;

import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingConstants;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

@Mapper(
    componentModel = MappingConstants.ComponentModel.SPRING,
    nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS,
    unmappedTargetPolicy = ReportingPolicy.IGNORE,
    collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED
)
public interface LdapSettingRestMapper {

    /**
     * Returned in place of a real manager password, and compared against by the resource's replace
     * handler.
     */
    String LDAP_MANAGER_PASSWORD_PLACEHOLDER = "********************";

    LdapSetting toEntity(LdapSettingRestModel from);

    LdapSettingRestModel toRestModel(LdapSetting from);

    /**
     * Blank passwords (null, empty or whitespace) map to null; any other value maps to the
     * placeholder, so the real password never reaches the REST model.
     */
    @Mapping(
        target = "managerPassword",
        expression = "java(org.apache.commons.lang3.StringUtils.isBlank(from.getManagerPassword()) ? null : LDAP_MANAGER_PASSWORD_PLACEHOLDER)"
    )
    LdapSearchPatternRestModel toRestModel(LdapSearchPattern from);
}
