/*
 * Declares, as a MapStruct mapper that Spring can inject, the two-way conversions between the UI
 * request and response models and the LDAP domain objects. Null checks run before each property
 * copy, and target properties without a source are ignored rather than reported.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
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
public interface UiLdapGroupRestMapper {

  /**
   * The UI field enabledLdap and the domain field ldapSettingKey differ only in name; the reverse
   * mapping below pairs them the other way round.
   */
  @Mapping(target = "ldapSettingKey", source = "enabledLdap")
  LdapGroupsSetting toEntity(
    UiLdapGroupsSettingRestModel ldapGroupsSettingRestModel
  );

  @Mapping(source = "ldapSettingKey", target = "enabledLdap")
  UiLdapGroupsSettingRestModel toRestModel(
    LdapGroupsSetting ldapGroupsSetting
  );

  LdapGroup toEntity(UiLdapGroupRestModel uiLdapGroupRestModel);

  UiLdapGroupRestModel toRestModel(LdapGroup ldapGroup);
}
