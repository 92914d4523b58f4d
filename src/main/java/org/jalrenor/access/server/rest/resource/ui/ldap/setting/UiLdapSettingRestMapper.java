/*
 * Converts LDAP settings and their search patterns between REST models and entities through a
 * MapStruct-generated Spring bean. Target properties without a source are skipped silently,
 * collections are filled through adder methods where present, and every source property is
 * null-checked before it is copied. CryptoService rides along as mapping context so the two
 * after-mapping hooks can handle manager passwords.
 */
package org.jalrenor.access.server.rest.resource.ui.ldap.setting;

import org.jalrenor.access.server.model.authentication.LdapSearchPattern;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.service.security.CryptoService;
import org.mapstruct.AfterMapping;
import org.mapstruct.CollectionMappingStrategy;
import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.ReportingPolicy;

import static org.springframework.util.StringUtils.hasText;

@Mapper(
        componentModel = "spring",
        unmappedTargetPolicy = ReportingPolicy.IGNORE,
        collectionMappingStrategy = CollectionMappingStrategy.ADDER_PREFERRED,
        nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS

)
public interface UiLdapSettingRestMapper {

    LdapSetting toEntity(UiLdapSettingRestModel ldapSetting, @Context CryptoService cryptoService);

    LdapSearchPattern toEntity(UiLdapSearchPatternRestModel ldapSearchPatterns, @Context CryptoService cryptoService);

    UiLdapSettingRestModel toRestModel(LdapSetting ldapSetting, @Context CryptoService cryptoService);

    UiLdapSearchPatternRestModel toRestModel(LdapSearchPattern ldapSearchPattern, @Context CryptoService cryptoService);

    @AfterMapping
    default LdapSearchPattern decrypt(@MappingTarget LdapSearchPattern.LdapSearchPatternBuilder ldapSearch, UiLdapSearchPatternRestModel ldapSearchPattern, @Context CryptoService cryptoService) {
        if (hasText(ldapSearchPattern.getManagerPassword())) {
            ldapSearch.managerPassword(cryptoService.decryptIfNeeded(ldapSearchPattern.getManagerPassword()));
        }
        return ldapSearch.build();

    }

    @AfterMapping
    default UiLdapSearchPatternRestModel encrypt(@MappingTarget UiLdapSearchPatternRestModel.UiLdapSearchPatternRestModelBuilder ldapSearchPattern, LdapSearchPattern ldapSearchPatternModel, @Context CryptoService cryptoService) {
        if (hasText(ldapSearchPatternModel.getManagerPassword())) {
            ldapSearchPattern.managerPassword(cryptoService.encryptIfNeeded(ldapSearchPatternModel.getManagerPassword()));
        }
        return ldapSearchPattern.build();

    }
}
