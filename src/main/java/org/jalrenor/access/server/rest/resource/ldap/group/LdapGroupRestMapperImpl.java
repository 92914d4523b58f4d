/*
 * Implements LdapGroupRestMapper as a Spring bean that copies fields between REST models and
 * domain objects through their builders. Each method returns null for null input. Otherwise it
 * copies a reference field only when that field is non-null, so a null source field leaves the
 * builder's default in place. Boolean flags are copied without a check. The settings conversions
 * rename enabledLdap to ldapSettingKey and back, while the group conversions copy four fields with
 * matching names.
 */
package org.jalrenor.access.server.rest.resource.ldap.group;

import org.jalrenor.access.server.model.authentication.LdapGroup;
import org.jalrenor.access.server.model.authentication.LdapGroupsSetting;
import org.springframework.stereotype.Component;

@Component
public class LdapGroupRestMapperImpl implements LdapGroupRestMapper {

    public LdapGroupRestMapperImpl() {
    }

    /**
     * Builds the domain setting from request data; request fields that are unset keep whatever
     * default the LdapGroupsSetting builder has.
     */
    public LdapGroupsSetting toEntity(LdapGroupsSettingRestModel from) {
        if (from == null) {
            return null;
        } else {
            LdapGroupsSetting.LdapGroupsSettingBuilder ldapGroupsSetting = LdapGroupsSetting.builder();
            // The only renamed field: the REST enabledLdap value becomes the domain
            // ldapSettingKey.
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

            // The two flags are copied without a null check, unlike the reference fields around
            // them.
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
    }

    /**
     * Reverse of the settings conversion, used for responses; ldapSettingKey is exposed to clients
     * as enabledLdap.
     */
    public LdapGroupsSettingRestModel toRestModel(LdapGroupsSetting from) {
        if (from == null) {
            return null;
        } else {
            LdapGroupsSettingRestModel.LdapGroupsSettingRestModelBuilder ldapGroupsSettingRestModel = LdapGroupsSettingRestModel.builder();
            if (from.getLdapSettingKey() != null) {
                ldapGroupsSettingRestModel.enabledLdap(from.getLdapSettingKey());
            }

            if (from.getName() != null) {
                ldapGroupsSettingRestModel.name(from.getName());
            }

            if (from.getGroupBaseDn() != null) {
                ldapGroupsSettingRestModel.groupBaseDn(from.getGroupBaseDn());
            }

            if (from.getGroupNameAttribute() != null) {
                ldapGroupsSettingRestModel.groupNameAttribute(from.getGroupNameAttribute());
            }

            if (from.getGroupMemberAttribute() != null) {
                ldapGroupsSettingRestModel.groupMemberAttribute(from.getGroupMemberAttribute());
            }

            // Flags go across unconditionally, mirroring toEntity.
            ldapGroupsSettingRestModel.subTree(from.isSubTree());
            ldapGroupsSettingRestModel.forceAttributeSearch(from.isForceAttributeSearch());
            if (from.getFilter() != null) {
                ldapGroupsSettingRestModel.filter(from.getFilter());
            }

            if (from.getDescriptionAttribute() != null) {
                ldapGroupsSettingRestModel.descriptionAttribute(from.getDescriptionAttribute());
            }

            if (from.getStrategy() != null) {
                ldapGroupsSettingRestModel.strategy(from.getStrategy());
            }

            return ldapGroupsSettingRestModel.build();
        }
    }

    /**
     * Converts one group entry, such as an import item, copying its name, description, DN and
     * requiredUpdate status when each is present.
     */
    public LdapGroup toEntity(LdapGroupRestModel ldapGroupRestModel) {
        if (ldapGroupRestModel == null) {
            return null;
        } else {
            LdapGroup.LdapGroupBuilder ldapGroup = LdapGroup.builder();
            if (ldapGroupRestModel.getGroupName() != null) {
                ldapGroup.groupName(ldapGroupRestModel.getGroupName());
            }

            if (ldapGroupRestModel.getDescription() != null) {
                ldapGroup.description(ldapGroupRestModel.getDescription());
            }

            if (ldapGroupRestModel.getGroupDn() != null) {
                ldapGroup.groupDn(ldapGroupRestModel.getGroupDn());
            }

            if (ldapGroupRestModel.getRequiredUpdate() != null) {
                ldapGroup.requiredUpdate(ldapGroupRestModel.getRequiredUpdate());
            }

            return ldapGroup.build();
        }
    }

    /**
     * Converts a domain group to its response form; search results in LdapGroupResource go through
     * this method.
     */
    public LdapGroupRestModel toRestModel(LdapGroup from) {
        if (from == null) {
            return null;
        } else {
            LdapGroupRestModel.LdapGroupRestModelBuilder ldapGroupRestModel = LdapGroupRestModel.builder();
            if (from.getGroupName() != null) {
                ldapGroupRestModel.groupName(from.getGroupName());
            }

            if (from.getDescription() != null) {
                ldapGroupRestModel.description(from.getDescription());
            }

            if (from.getGroupDn() != null) {
                ldapGroupRestModel.groupDn(from.getGroupDn());
            }

            if (from.getRequiredUpdate() != null) {
                ldapGroupRestModel.requiredUpdate(from.getRequiredUpdate());
            }

            return ldapGroupRestModel.build();
        }
    }
}
