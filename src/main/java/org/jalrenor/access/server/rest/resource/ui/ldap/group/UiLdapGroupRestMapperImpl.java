/*
 * Implements the mapper interface as a Spring bean, using the Lombok builders of the target
 * classes. Each method returns null for null input. Otherwise it copies reference fields only when
 * they are non-null and always copies the two boolean flags. For example, a body with name "eng"
 * and no filter gives a setting with name "eng" and the filter left unset on the builder.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.group;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.springframework.stereotype.Component;

@Component
public class UiLdapGroupRestMapperImpl implements UiLdapGroupRestMapper {

  @Override
  public LdapGroupsSetting toEntity(UiLdapGroupsSettingRestModel from) {
    // A null body maps to null. Callers such as the search endpoint then pass that null straight
    // on to the service.
    if (from == null) {
      return null;
    }
    LdapGroupsSetting.LdapGroupsSettingBuilder ldapGroupsSetting = LdapGroupsSetting.builder();
    // Fields that are null are never passed to the builder, so the builder's own defaults decide
    // their value.
    if (from.getEnabledLdap() != null) {
      ldapGroupsSetting.ldapSettingKey(from.getEnabledLdap());
    }
    if (from.getName() != null) {
      ldapGroupsSetting.name(from.getName());
    }
    if (from.getGroupBaseDn() != null) {
      ldapGroupsSetting.groupBaseDn(from.getGroupBaseDn());
    }
    if (from.getGroupNameAttribute() != null) {
      ldapGroupsSetting.groupNameAttribute(from.getGroupNameAttribute());
    }
    if (from.getGroupMemberAttribute() != null) {
      ldapGroupsSetting.groupMemberAttribute(from.getGroupMemberAttribute());
    }
    // The subTree and forceAttributeSearch flags are read with is-accessors and copied without a
    // null check, so their current values always carry across.
    ldapGroupsSetting.subTree(from.isSubTree());
    ldapGroupsSetting.forceAttributeSearch(from.isForceAttributeSearch());
    if (from.getFilter() != null) {
      ldapGroupsSetting.filter(from.getFilter());
    }
    if (from.getDescriptionAttribute() != null) {
      ldapGroupsSetting.descriptionAttribute(from.getDescriptionAttribute());
    }
    if (from.getStrategy() != null) {
      ldapGroupsSetting.strategy(from.getStrategy());
    }
    return ldapGroupsSetting.build();
  }

  @Override
  public UiLdapGroupsSettingRestModel toRestModel(LdapGroupsSetting from) {
    if (from == null) {
      return null;
    }
    UiLdapGroupsSettingRestModel.UiLdapGroupsSettingRestModelBuilder uiLdapGroupsSettingRestModel = UiLdapGroupsSettingRestModel.builder();
    // ldapSettingKey goes back out as enabledLdap, which mirrors the renaming done in toEntity.
    if (from.getLdapSettingKey() != null) {
      uiLdapGroupsSettingRestModel.enabledLdap(from.getLdapSettingKey());
    }
    if (from.getName() != null) {
      uiLdapGroupsSettingRestModel.name(from.getName());
    }
    if (from.getGroupBaseDn() != null) {
      uiLdapGroupsSettingRestModel.groupBaseDn(from.getGroupBaseDn());
    }
    if (from.getGroupNameAttribute() != null) {
      uiLdapGroupsSettingRestModel.groupNameAttribute(from.getGroupNameAttribute());
    }
    if (from.getGroupMemberAttribute() != null) {
      uiLdapGroupsSettingRestModel.groupMemberAttribute(from.getGroupMemberAttribute());
    }
    // The two flags always appear in the output, even when every other field is unset.
    uiLdapGroupsSettingRestModel.subTree(from.isSubTree());
    uiLdapGroupsSettingRestModel.forceAttributeSearch(from.isForceAttributeSearch());
    if (from.getFilter() != null) {
      uiLdapGroupsSettingRestModel.filter(from.getFilter());
    }
    if (from.getDescriptionAttribute() != null) {
      uiLdapGroupsSettingRestModel.descriptionAttribute(from.getDescriptionAttribute());
    }
    if (from.getStrategy() != null) {
      uiLdapGroupsSettingRestModel.strategy(from.getStrategy());
    }
    return uiLdapGroupsSettingRestModel.build();
  }

  @Override
  public LdapGroup toEntity(UiLdapGroupRestModel uiLdapGroupRestModel) {
    // Same null-in, null-out rule as the other three methods, so a null element in an import list
    // becomes a null element in the list given to the service.
    if (uiLdapGroupRestModel == null) {
      return null;
    }

    LdapGroup.LdapGroupBuilder ldapGroup = LdapGroup.builder();
    if (uiLdapGroupRestModel.getGroupName() != null) {
      ldapGroup.groupName(uiLdapGroupRestModel.getGroupName());
    }
    if (uiLdapGroupRestModel.getDescription() != null) {
      ldapGroup.description(uiLdapGroupRestModel.getDescription());
    }
    if (uiLdapGroupRestModel.getGroupDn() != null) {
      ldapGroup.groupDn(uiLdapGroupRestModel.getGroupDn());
    }
    // The status is copied by reference only when present, so an absent requiredUpdate stays unset
    // in the domain group.
    if (uiLdapGroupRestModel.getRequiredUpdate() != null) {
      ldapGroup.requiredUpdate(uiLdapGroupRestModel.getRequiredUpdate());
    }

    return ldapGroup.build();
  }

  @Override
  public UiLdapGroupRestModel toRestModel(LdapGroup from) {
    if (from == null) {
      return null;
    }
    UiLdapGroupRestModel.UiLdapGroupRestModelBuilder uiLdapGroupRestModel = UiLdapGroupRestModel.builder();
    // Copies the same four fields back, each only when non-null. Together with the NON_NULL
    // setting on the model, absent values are left out of the JSON entirely.
    if (from.getGroupName() != null) {
      uiLdapGroupRestModel.groupName(from.getGroupName());
    }
    if (from.getDescription() != null) {
      uiLdapGroupRestModel.description(from.getDescription());
    }
    if (from.getGroupDn() != null) {
      uiLdapGroupRestModel.groupDn(from.getGroupDn());
    }
    if (from.getRequiredUpdate() != null) {
      uiLdapGroupRestModel.requiredUpdate(from.getRequiredUpdate());
    }
    return uiLdapGroupRestModel.build();
  }
}
