/*
 * Converts LDAP settings between the UI REST model and the LdapSetting entity, in both directions,
 * with the nested search pattern converted through a matching overload. Each setting-level method
 * builds its target with a builder. String and nested fields are copied only when non-null, and
 * boolean flags are always copied. The search-pattern overloads pass their partly filled builder
 * to the mapper's decrypt or encrypt hook, and a non-null result from that hook replaces the plain
 * build. The CryptoService argument is only passed along to those hooks.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.setting;

import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

@Component
public class UiLdapSettingRestMapperImpl implements  UiLdapSettingRestMapper {

    /**
     * Returns null for null input, otherwise copies every field that the entity and REST model
     * share; fields left null in the source stay unset in the builder.
     */
    @Override
    public LdapSetting toEntity(UiLdapSettingRestModel from, CryptoService cryptoService) {
        if ( from == null ) {
            return null;
        }

        LdapSetting.LdapSettingBuilder ldapSetting = LdapSetting.builder();

        if ( from.getKey() != null ) {
            ldapSetting.key( from.getKey() );
        }
        ldapSetting.enabled( from.isEnabled() );
        if ( from.getLdapUrl() != null ) {
            ldapSetting.ldapUrl( from.getLdapUrl() );
        }
        if ( from.getUserDnPattern() != null ) {
            ldapSetting.userDnPattern( from.getUserDnPattern() );
        }
        if ( from.getSearch() != null ) {
            // This calls the search-pattern overload below, so the manager password there goes
            // through the decrypt hook before it reaches the entity.
            ldapSetting.search( toEntity(from.getSearch(), cryptoService) );
        }
        ldapSetting.autoCreateUser( from.isAutoCreateUser() );
        if ( from.getEmailAttribute() != null ) {
            ldapSetting.emailAttribute( from.getEmailAttribute() );
        }
        ldapSetting.ldapPoisoningProtection( from.isLdapPoisoningProtection() );
        ldapSetting.allowUserToAccessProfile( from.isAllowUserToAccessProfile() );
        ldapSetting.pagingSupportEnabled( from.isPagingSupportEnabled() );
        if ( from.getTestUsername() != null ) {
            ldapSetting.testUsername( from.getTestUsername() );
        }
        if ( from.getTestPassword() != null ) {
            ldapSetting.testPassword( from.getTestPassword() );
        }

        return ldapSetting.build();
    }

    /**
     * Copies the search filter, base, subtree flag, manager DN and manager password as received.
     * The value actually returned may then come from the decrypt hook rather than from this
     * builder.
     */
    @Override
    public LdapSearchPattern toEntity(UiLdapSearchPatternRestModel from, CryptoService cryptoService) {
        if ( from == null ) {
            return null;
        }

        LdapSearchPattern.LdapSearchPatternBuilder ldapSearchPattern = LdapSearchPattern.builder();

        if ( from.getSearchFilter() != null ) {
            ldapSearchPattern.searchFilter( from.getSearchFilter() );
        }
        if ( from.getSearchBase() != null ) {
            ldapSearchPattern.searchBase( from.getSearchBase() );
        }
        ldapSearchPattern.searchSubTree( from.isSearchSubTree() );
        if ( from.getManagerDn() != null ) {
            ldapSearchPattern.managerDn( from.getManagerDn() );
        }
        if ( from.getManagerPassword() != null ) {
            ldapSearchPattern.managerPassword( from.getManagerPassword() );
        }


         {
            // Runs only after every plain field is on the builder, so the hook sees the fully
            // populated builder together with the source model. A non-null return wins outright;
            // with null, the builder built here is used.
            LdapSearchPattern target = decrypt( ldapSearchPattern, from, cryptoService );
            if ( target != null ) {
                return target;
            }
        }

        return ldapSearchPattern.build();
    }

    /**
     * Mirrors toEntity field by field. isView is never set, so the Lombok builder leaves it false
     * in every model produced here.
     */
    @Override
    public UiLdapSettingRestModel toRestModel(LdapSetting from, CryptoService cryptoService) {
        if ( from == null ) {
            return null;
        }

        UiLdapSettingRestModel.UiLdapSettingRestModelBuilder uiLdapSettingRestModel = UiLdapSettingRestModel.builder();

        if ( from.getKey() != null ) {
            uiLdapSettingRestModel.key( from.getKey() );
        }
        uiLdapSettingRestModel.enabled( from.isEnabled() );
        if ( from.getLdapUrl() != null ) {
            uiLdapSettingRestModel.ldapUrl( from.getLdapUrl() );
        }
        if ( from.getUserDnPattern() != null ) {
            uiLdapSettingRestModel.userDnPattern( from.getUserDnPattern() );
        }
        if ( from.getSearch() != null ) {
            uiLdapSettingRestModel.search( toRestModel( from.getSearch(), cryptoService ) );
        }
        uiLdapSettingRestModel.autoCreateUser( from.isAutoCreateUser() );
        if ( from.getEmailAttribute() != null ) {
            uiLdapSettingRestModel.emailAttribute( from.getEmailAttribute() );
        }
        uiLdapSettingRestModel.ldapPoisoningProtection( from.isLdapPoisoningProtection() );
        uiLdapSettingRestModel.allowUserToAccessProfile( from.isAllowUserToAccessProfile() );
        uiLdapSettingRestModel.pagingSupportEnabled( from.isPagingSupportEnabled() );
        if ( from.getTestUsername() != null ) {
            uiLdapSettingRestModel.testUsername( from.getTestUsername() );
        }
        if ( from.getTestPassword() != null ) {
            uiLdapSettingRestModel.testPassword( from.getTestPassword() );
        }

        return uiLdapSettingRestModel.build();
    }

    @Override
    public UiLdapSearchPatternRestModel toRestModel(LdapSearchPattern from, CryptoService cryptoService) {
        if ( from == null ) {
            return null;
        }

        UiLdapSearchPatternRestModel.UiLdapSearchPatternRestModelBuilder uiLdapSearchPatternRestModel = UiLdapSearchPatternRestModel.builder();

        if ( from.getSearchFilter() != null ) {
            uiLdapSearchPatternRestModel.searchFilter( from.getSearchFilter() );
        }
        if ( from.getSearchBase() != null ) {
            uiLdapSearchPatternRestModel.searchBase( from.getSearchBase() );
        }
        uiLdapSearchPatternRestModel.searchSubTree( from.isSearchSubTree() );
        if ( from.getManagerDn() != null ) {
            uiLdapSearchPatternRestModel.managerDn( from.getManagerDn() );
        }
        if ( from.getManagerPassword() != null ) {
            uiLdapSearchPatternRestModel.managerPassword( from.getManagerPassword() );
        }


         {
            // Same contract as the decrypt step in toEntity: the hook gets the populated builder
            // and the source entity, and its non-null result is returned instead of the plain
            // build.
            UiLdapSearchPatternRestModel target = encrypt( uiLdapSearchPatternRestModel, from, cryptoService );
            if ( target != null ) {
                return target;
            }
        }

        return uiLdapSearchPatternRestModel.build();
    }
}
