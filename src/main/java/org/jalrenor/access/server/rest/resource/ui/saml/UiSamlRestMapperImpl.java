/*
 * Converts SAML configuration between the UI REST records and the server's authentication entities
 * in both directions, and does the same for the general SAML on/off setting. Each conversion
 * returns null for a null input and otherwise fills a Lombok builder field by field. String fields
 * are copied only when they are non-null, while flag fields are copied as they are. A SAML setting
 * built from a request goes through trimStringValues before it is returned. Lists are converted
 * one element at a time through the single-item method, so both paths share one mapping.
 */
package org.jalrenor.access.server.rest.resource.ui.saml;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so it can be injected wherever UiSamlRestMapper is required; it
 * holds no fields, so one instance can serve concurrent requests.
 */
@Component
public class UiSamlRestMapperImpl implements UiSamlRestMapper {

    @Override
    public SamlSetting toEntity(UiSamlSettingRestModel uiSamlSettingRestModel) {
        // A null request maps to a null entity rather than an empty one, so callers must handle a
        // null result.
        if ( uiSamlSettingRestModel == null ) {
            return null;
        }

        SamlSetting.SamlSettingBuilder samlSetting = SamlSetting.builder();

        // A null string is skipped instead of being passed to the builder, so the field keeps the
        // builder's value for an unset field; every string field below uses the same guard.
        if ( uiSamlSettingRestModel.name() != null ) {
            samlSetting.name( uiSamlSettingRestModel.name() );
        }
        // The record declares its flags as primitive booleans, so they cannot be null and are
        // copied without a guard.
        samlSetting.enableIntegration( uiSamlSettingRestModel.enableIntegration() );
        samlSetting.verifyAudienceRestriction( uiSamlSettingRestModel.verifyAudienceRestriction() );
        if ( uiSamlSettingRestModel.loginUrl() != null ) {
            samlSetting.loginUrl( uiSamlSettingRestModel.loginUrl() );
        }
        if ( uiSamlSettingRestModel.logoutUrl() != null ) {
            samlSetting.logoutUrl( uiSamlSettingRestModel.logoutUrl() );
        }
        if ( uiSamlSettingRestModel.certificate() != null ) {
            samlSetting.certificate( uiSamlSettingRestModel.certificate() );
        }
        if ( uiSamlSettingRestModel.serviceProviderName() != null ) {
            samlSetting.serviceProviderName( uiSamlSettingRestModel.serviceProviderName() );
        }
        samlSetting.autoUserCreation( uiSamlSettingRestModel.autoUserCreation() );
        samlSetting.allowUserToAccessProfile( uiSamlSettingRestModel.allowUserToAccessProfile() );
        samlSetting.useEncryptedAssertion( uiSamlSettingRestModel.useEncryptedAssertion() );
        samlSetting.autoRedirect( uiSamlSettingRestModel.autoRedirect() );
        samlSetting.syncGroups( uiSamlSettingRestModel.syncGroups() );
        if ( uiSamlSettingRestModel.groupAttribute() != null ) {
            samlSetting.groupAttribute( uiSamlSettingRestModel.groupAttribute() );
        }
        if ( uiSamlSettingRestModel.emailAttribute() != null ) {
            samlSetting.emailAttribute( uiSamlSettingRestModel.emailAttribute() );
        }
        if ( uiSamlSettingRestModel.nameIdAttribute() != null ) {
            samlSetting.nameIdAttribute( uiSamlSettingRestModel.nameIdAttribute() );
        }

        // The entity is built once and then handed to trimStringValues; if that returns null, the
        // untrimmed build is returned instead, so this method yields null only for a null
        // argument.
        SamlSetting samlSettingResult = samlSetting.build();
        SamlSetting target = trimStringValues( samlSettingResult );
        if ( target != null ) {
            return target;
        }

        return samlSettingResult;
    }

    @Override
    public UiSamlSettingRestModel toRestModel(SamlSetting samlSetting) {
        if ( samlSetting == null ) {
            return null;
        }

        UiSamlSettingRestModel.UiSamlSettingRestModelBuilder uiSamlSettingRestModel = UiSamlSettingRestModel.builder();

        // The reverse direction mirrors the forward one, guarding strings against null and copying
        // flags directly, but it has no trimming step.
        if ( samlSetting.name() != null ) {
            uiSamlSettingRestModel.name( samlSetting.name() );
        }
        uiSamlSettingRestModel.enableIntegration( samlSetting.enableIntegration() );
        uiSamlSettingRestModel.verifyAudienceRestriction( samlSetting.verifyAudienceRestriction() );
        if ( samlSetting.loginUrl() != null ) {
            uiSamlSettingRestModel.loginUrl( samlSetting.loginUrl() );
        }
        if ( samlSetting.logoutUrl() != null ) {
            uiSamlSettingRestModel.logoutUrl( samlSetting.logoutUrl() );
        }
        if ( samlSetting.certificate() != null ) {
            uiSamlSettingRestModel.certificate( samlSetting.certificate() );
        }
        if ( samlSetting.serviceProviderName() != null ) {
            uiSamlSettingRestModel.serviceProviderName( samlSetting.serviceProviderName() );
        }
        uiSamlSettingRestModel.autoUserCreation( samlSetting.autoUserCreation() );
        uiSamlSettingRestModel.allowUserToAccessProfile( samlSetting.allowUserToAccessProfile() );
        uiSamlSettingRestModel.useEncryptedAssertion( samlSetting.useEncryptedAssertion() );
        uiSamlSettingRestModel.autoRedirect( samlSetting.autoRedirect() );
        uiSamlSettingRestModel.syncGroups( samlSetting.syncGroups() );
        if ( samlSetting.groupAttribute() != null ) {
            uiSamlSettingRestModel.groupAttribute( samlSetting.groupAttribute() );
        }
        if ( samlSetting.emailAttribute() != null ) {
            uiSamlSettingRestModel.emailAttribute( samlSetting.emailAttribute() );
        }
        if ( samlSetting.nameIdAttribute() != null ) {
            uiSamlSettingRestModel.nameIdAttribute( samlSetting.nameIdAttribute() );
        }

        return uiSamlSettingRestModel.build();
    }

    @Override
    public List<UiSamlSettingRestModel> toRestModels(List<SamlSetting> samlSetting) {
        if ( samlSetting == null ) {
            return null;
        }

        // Capacity matches the input size and order is kept, so three settings give a
        // three-element list in the same order; a null element becomes a null entry because
        // toRestModel returns null for it, and a null list gives null rather than an empty list.
        List<UiSamlSettingRestModel> list = new ArrayList<UiSamlSettingRestModel>( samlSetting.size() );
        for ( SamlSetting samlSetting1 : samlSetting ) {
            list.add( toRestModel( samlSetting1 ) );
        }

        return list;
    }

    @Override
    public SamlGeneralSetting toEntity(UiSamlGeneralSettingsRequest samlGeneralSettingsRestModel) {
        if ( samlGeneralSettingsRestModel == null ) {
            return null;
        }

        SamlGeneralSetting.SamlGeneralSettingBuilder samlGeneralSetting = SamlGeneralSetting.builder();

        // Only the enable flag is read from the request; every other field of the entity keeps the
        // builder's value for an unset field.
        samlGeneralSetting.enable( samlGeneralSettingsRestModel.isEnable() );

        return samlGeneralSetting.build();
    }

    @Override
    public UiSamlGeneralSettingsResponse toRestModel(SamlGeneralSetting samlGeneralSetting) {
        if ( samlGeneralSetting == null ) {
            return null;
        }

        UiSamlGeneralSettingsResponse.UiSamlGeneralSettingsResponseBuilder uiSamlGeneralSettingsResponse = UiSamlGeneralSettingsResponse.builder();

        // Besides the enable flag, the response reports whether a certificate is present, a value
        // read from the entity that toEntity above never sets.
        uiSamlGeneralSettingsResponse.enable( samlGeneralSetting.isEnable() );
        uiSamlGeneralSettingsResponse.certificateIsPresent( samlGeneralSetting.isCertificateIsPresent() );

        return uiSamlGeneralSettingsResponse.build();
    }
}
