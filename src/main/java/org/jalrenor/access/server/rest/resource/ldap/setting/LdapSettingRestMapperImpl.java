/*
 * Implements the mapper as a Spring component and copies fields between LdapSetting and
 * LdapSettingRestModel through their builders. Object fields are copied only when they are
 * non-null, while boolean fields are always copied. Outbound, the nested search pattern has its
 * manager password masked. Inbound, the password is copied exactly as received, placeholder
 * included.
 */
package org.jalrenor.access.server.rest.resource.ldap.setting;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.springframework.stereotype.Component;

@Component
public class LdapSettingRestMapperImpl implements LdapSettingRestMapper {

    @Override
    public LdapSetting toEntity(LdapSettingRestModel from) {
        // A null source gives a null result, not an empty setting.
        if (from == null) {
            return null;
        }

        LdapSetting.LdapSettingBuilder ldapSetting = LdapSetting.builder();

        // Skipping null values leaves the builder field unset rather than set explicitly to null.
        if (from.getKey() != null) {
            ldapSetting.key(from.getKey());
        }
        // Booleans come from is-getters and are copied with no null check.
        ldapSetting.enabled(from.isEnabled());
        if (from.getLdapUrl() != null) {
            ldapSetting.ldapUrl(from.getLdapUrl());
        }
        if (from.getUserDnPattern() != null) {
            ldapSetting.userDnPattern(from.getUserDnPattern());
        }
        if (from.getSearch() != null) {
            // The nested search section is converted by the protected helper below, which does no
            // masking.
            ldapSetting.search(ldapSearchPatternRestModelToLdapSearchPattern(from.getSearch()));
        }
        ldapSetting.autoCreateUser(from.isAutoCreateUser());
        if (from.getEmailAttribute() != null) {
            ldapSetting.emailAttribute(from.getEmailAttribute());
        }
        ldapSetting.ldapPoisoningProtection(from.isLdapPoisoningProtection());
        ldapSetting.allowUserToAccessProfile(from.isAllowUserToAccessProfile());
        ldapSetting.pagingSupportEnabled(from.isPagingSupportEnabled());

        return ldapSetting.build();
    }

    @Override
    public LdapSettingRestModel toRestModel(LdapSetting from) {
        if (from == null) {
            return null;
        }

        LdapSettingRestModel.LdapSettingRestModelBuilder ldapSettingRestModel = LdapSettingRestModel.builder();

        if (from.getKey() != null) {
            ldapSettingRestModel.key(from.getKey());
        }
        ldapSettingRestModel.enabled(from.isEnabled());
        if (from.getLdapUrl() != null) {
            ldapSettingRestModel.ldapUrl(from.getLdapUrl());
        }
        if (from.getUserDnPattern() != null) {
            ldapSettingRestModel.userDnPattern(from.getUserDnPattern());
        }
        if (from.getSearch() != null) {
            // This call resolves to the search-pattern overload, which is where the manager
            // password gets masked.
            ldapSettingRestModel.search(toRestModel(from.getSearch()));
        }
        ldapSettingRestModel.autoCreateUser(from.isAutoCreateUser());
        if (from.getEmailAttribute() != null) {
            ldapSettingRestModel.emailAttribute(from.getEmailAttribute());
        }
        ldapSettingRestModel.ldapPoisoningProtection(from.isLdapPoisoningProtection());
        ldapSettingRestModel.allowUserToAccessProfile(from.isAllowUserToAccessProfile());
        ldapSettingRestModel.pagingSupportEnabled(from.isPagingSupportEnabled());

        return ldapSettingRestModel.build();
    }

    @Override
    public LdapSearchPatternRestModel toRestModel(LdapSearchPattern from) {
        if (from == null) {
            return null;
        }

        LdapSearchPatternRestModel.LdapSearchPatternRestModelBuilder ldapSearchPatternRestModel =
            LdapSearchPatternRestModel.builder();

        if (from.getSearchFilter() != null) {
            ldapSearchPatternRestModel.searchFilter(from.getSearchFilter());
        }
        if (from.getSearchBase() != null) {
            ldapSearchPatternRestModel.searchBase(from.getSearchBase());
        }
        ldapSearchPatternRestModel.searchSubTree(from.isSearchSubTree());
        if (from.getManagerDn() != null) {
            ldapSearchPatternRestModel.managerDn(from.getManagerDn());
        }
        // A password such as "secret" becomes the placeholder, while null, "" or "   " becomes
        // null, so clients can tell whether a password is set without seeing it.
        ldapSearchPatternRestModel.managerPassword(StringUtils.isBlank(from.getManagerPassword()) ? null : LDAP_MANAGER_PASSWORD_PLACEHOLDER
        );

        return ldapSearchPatternRestModel.build();
    }

    /**
     * Converts the REST search pattern back to the entity without masking. The resource's replace
     * check depends on the placeholder arriving here unchanged.
     */
    protected LdapSearchPattern ldapSearchPatternRestModelToLdapSearchPattern(LdapSearchPatternRestModel ldapSearchPatternRestModel) {
        if (ldapSearchPatternRestModel == null) {
            return null;
        }

        LdapSearchPattern.LdapSearchPatternBuilder ldapSearchPattern = LdapSearchPattern.builder();

        if (ldapSearchPatternRestModel.getSearchFilter() != null) {
            ldapSearchPattern.searchFilter(ldapSearchPatternRestModel.getSearchFilter());
        }
        if (ldapSearchPatternRestModel.getSearchBase() != null) {
            ldapSearchPattern.searchBase(ldapSearchPatternRestModel.getSearchBase());
        }
        ldapSearchPattern.searchSubTree(ldapSearchPatternRestModel.isSearchSubTree());
        if (ldapSearchPatternRestModel.getManagerDn() != null) {
            ldapSearchPattern.managerDn(ldapSearchPatternRestModel.getManagerDn());
        }
        // A null password leaves the field unset on the builder, so omitting it does not pass an
        // explicit null.
        if (ldapSearchPatternRestModel.getManagerPassword() != null) {
            ldapSearchPattern.managerPassword(ldapSearchPatternRestModel.getManagerPassword());
        }

        return ldapSearchPattern.build();
    }
}
