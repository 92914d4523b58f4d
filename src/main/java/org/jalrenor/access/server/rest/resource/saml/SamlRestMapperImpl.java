/*
 * Converts between SAML settings and their REST models through the types' builders. Each method
 * returns null for a null source. Boolean flags are copied without checks, while strings and lists
 * are copied only when non-null, so an absent value leaves that builder property unset. Lists are
 * copied into a new ArrayList, so later changes to the source list do not reach the result. The
 * list mapping reuses the single-setting mapping, and only the entity mapping of a setting runs
 * the trimming hook.
 */
package org.jalrenor.access.server.rest.resource.saml;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.springframework.stereotype.Component;

@Component
public class SamlRestMapperImpl implements SamlRestMapper {

    @Override
    public SamlSetting toEntity(SamlSettingRestModel samlSettingRestModel) {
        // A null body gives a null entity rather than an exception.
        if ( samlSettingRestModel == null ) {
            return null;
        }

        SamlSetting.SamlSettingBuilder samlSetting = SamlSetting.builder();

        // Without these guards a null would be assigned explicitly; with them, the builder's own
        // value for that property stays in place.
        if ( samlSettingRestModel.name() != null ) {
            samlSetting.name( samlSettingRestModel.name() );
        }
        // Primitive booleans cannot be null, so these are copied unconditionally; a flag missing
        // from the request therefore maps as false.
        samlSetting.enableIntegration( samlSettingRestModel.enableIntegration() );
        samlSetting.verifyAudienceRestriction( samlSettingRestModel.verifyAudienceRestriction() );
        if ( samlSettingRestModel.loginUrl() != null ) {
            samlSetting.loginUrl( samlSettingRestModel.loginUrl() );
        }
        if ( samlSettingRestModel.logoutUrl() != null ) {
            samlSetting.logoutUrl( samlSettingRestModel.logoutUrl() );
        }
        if ( samlSettingRestModel.certificate() != null ) {
            samlSetting.certificate( samlSettingRestModel.certificate() );
        }
        if ( samlSettingRestModel.serviceProviderName() != null ) {
            samlSetting.serviceProviderName( samlSettingRestModel.serviceProviderName() );
        }
        samlSetting.autoUserCreation( samlSettingRestModel.autoUserCreation() );
        samlSetting.allowUserToAccessProfile( samlSettingRestModel.allowUserToAccessProfile() );
        samlSetting.useEncryptedAssertion( samlSettingRestModel.useEncryptedAssertion() );
        samlSetting.autoRedirect( samlSettingRestModel.autoRedirect() );
        samlSetting.syncGroups( samlSettingRestModel.syncGroups() );
        if ( samlSettingRestModel.groupAttribute() != null ) {
            samlSetting.groupAttribute( samlSettingRestModel.groupAttribute() );
        }
        if ( samlSettingRestModel.emailAttribute() != null ) {
            samlSetting.emailAttribute( samlSettingRestModel.emailAttribute() );
        }
        if ( samlSettingRestModel.nameIdAttribute() != null ) {
            samlSetting.nameIdAttribute( samlSettingRestModel.nameIdAttribute() );
        }
        // A shallow copy, so the entity never holds the request's list instance; a null list is
        // left unset rather than replaced by an empty one.
        List<String> list = samlSettingRestModel.ldapGroupSettings();
        if ( list != null ) {
            samlSetting.ldapGroupSettings( new ArrayList<String>( list ) );
        }

        SamlSetting samlSettingResult = samlSetting.build();
        // The trimming hook runs after build, and its result wins; the built object is returned
        // only if the hook yields null.
        SamlSetting target = trimStringValues( samlSettingResult );
        if ( target != null ) {
            return target;
        }

        return samlSettingResult;
    }

    @Override
    public SamlSettingRestModel toRestModel(SamlSetting samlSetting) {
        // Same null-guarded copying as toEntity in the reverse direction, but no trimming hook
        // runs here, since the target is not a SamlSetting.
        if ( samlSetting == null ) {
            return null;
        }

        SamlSettingRestModel.SamlSettingRestModelBuilder samlSettingRestModel = SamlSettingRestModel.builder();

        if ( samlSetting.name() != null ) {
            samlSettingRestModel.name( samlSetting.name() );
        }
        samlSettingRestModel.enableIntegration( samlSetting.enableIntegration() );
        samlSettingRestModel.verifyAudienceRestriction( samlSetting.verifyAudienceRestriction() );
        if ( samlSetting.loginUrl() != null ) {
            samlSettingRestModel.loginUrl( samlSetting.loginUrl() );
        }
        if ( samlSetting.logoutUrl() != null ) {
            samlSettingRestModel.logoutUrl( samlSetting.logoutUrl() );
        }
        if ( samlSetting.certificate() != null ) {
            samlSettingRestModel.certificate( samlSetting.certificate() );
        }
        if ( samlSetting.serviceProviderName() != null ) {
            samlSettingRestModel.serviceProviderName( samlSetting.serviceProviderName() );
        }
        samlSettingRestModel.autoUserCreation( samlSetting.autoUserCreation() );
        samlSettingRestModel.allowUserToAccessProfile( samlSetting.allowUserToAccessProfile() );
        samlSettingRestModel.useEncryptedAssertion( samlSetting.useEncryptedAssertion() );
        samlSettingRestModel.autoRedirect( samlSetting.autoRedirect() );
        samlSettingRestModel.syncGroups( samlSetting.syncGroups() );
        if ( samlSetting.groupAttribute() != null ) {
            samlSettingRestModel.groupAttribute( samlSetting.groupAttribute() );
        }
        if ( samlSetting.emailAttribute() != null ) {
            samlSettingRestModel.emailAttribute( samlSetting.emailAttribute() );
        }
        if ( samlSetting.nameIdAttribute() != null ) {
            samlSettingRestModel.nameIdAttribute( samlSetting.nameIdAttribute() );
        }
        // Copied again so the REST model and the entity do not share one list instance.
        List<String> list = samlSetting.ldapGroupSettings();
        if ( list != null ) {
            samlSettingRestModel.ldapGroupSettings( new ArrayList<String>( list ) );
        }

        return samlSettingRestModel.build();
    }

    @Override
    public List<SamlSettingRestModel> toRestModels(List<SamlSetting> samlSetting) {
        // A null list maps to null, not to an empty list, while an empty list maps to a new empty
        // list.
        if ( samlSetting == null ) {
            return null;
        }

        // Pre-sized to the source count; a null element passes through toRestModel and becomes a
        // null entry, so the output always matches the input in size and order.
        List<SamlSettingRestModel> list = new ArrayList<SamlSettingRestModel>( samlSetting.size() );
        for ( SamlSetting samlSetting1 : samlSetting ) {
            list.add( toRestModel( samlSetting1 ) );
        }

        return list;
    }

    @Override
    public SamlGeneralSetting toEntity(SamlGeneralSettingsRequest samlGeneralSettingsRestModel) {
        if ( samlGeneralSettingsRestModel == null ) {
            return null;
        }

        SamlGeneralSetting.SamlGeneralSettingBuilder samlGeneralSetting = SamlGeneralSetting.builder();

        // Only the enable flag is carried over; nothing else on the SamlGeneralSetting builder is
        // set here.
        samlGeneralSetting.enable( samlGeneralSettingsRestModel.isEnable() );

        return samlGeneralSetting.build();
    }

    @Override
    public SamlGeneralSettingsResponse toRestModel(SamlGeneralSetting samlGeneralSetting) {
        if ( samlGeneralSetting == null ) {
            return null;
        }

        SamlGeneralSettingsResponse.SamlGeneralSettingsResponseBuilder samlGeneralSettingsResponse = SamlGeneralSettingsResponse.builder();

        samlGeneralSettingsResponse.enable( samlGeneralSetting.isEnable() );
        // This flag is read from the entity and has no counterpart in the request type, so clients
        // can see it but cannot set it through this mapper.
        samlGeneralSettingsResponse.certificateIsPresent( samlGeneralSetting.isCertificateIsPresent() );

        return samlGeneralSettingsResponse.build();
    }
}
