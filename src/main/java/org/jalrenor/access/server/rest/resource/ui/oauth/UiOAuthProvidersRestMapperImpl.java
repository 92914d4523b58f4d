/*
 * Implements UiOAuthProvidersRestMapper as a Spring bean by copying fields through each target
 * type's Lombok builder. Every method returns null for a null argument. Reference fields are
 * copied only when non-null, which leaves the builder's own value in place otherwise, while
 * primitive booleans are always copied. fromEntities reuses the single-provider fromEntity for
 * each element, and the overloads are chosen by the argument's static type.
 */
package org.jalrenor.access.server.rest.resource.ui.oauth;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.springframework.stereotype.Component;

@Component
public class UiOAuthProvidersRestMapperImpl implements UiOAuthProvidersRestMapper {

    @Override
    public OAuthProviderSetting toEntity(UiOAuthProviderSettingRestModel restModel) {
        // A null model gives a null entity rather than an exception, and the resource passes that
        // result straight to the service.
        if ( restModel == null ) {
            return null;
        }

        OAuthProviderSetting.OAuthProviderSettingBuilder oAuthProviderSetting = OAuthProviderSetting.builder();

        // Each null check skips the setter, so the entity keeps whatever the builder holds by
        // default. For example, a model with secret null leaves clientSecret unset rather than
        // explicitly set.
        if ( restModel.id() != null ) {
            oAuthProviderSetting.clientId( restModel.id() );
        }
        if ( restModel.secret() != null ) {
            oAuthProviderSetting.clientSecret( restModel.secret() );
        }
        if ( restModel.name() != null ) {
            oAuthProviderSetting.name( restModel.name() );
        }
        // A primitive boolean cannot be null, so it is copied unconditionally; a JSON body that
        // omits enabled arrives here as false.
        oAuthProviderSetting.enabled( restModel.enabled() );
        if ( restModel.providerType() != null ) {
            oAuthProviderSetting.providerType( restModel.providerType() );
        }
        if ( restModel.apiUrl() != null ) {
            oAuthProviderSetting.apiUrl( restModel.apiUrl() );
        }
        if ( restModel.authUrl() != null ) {
            oAuthProviderSetting.authUrl( restModel.authUrl() );
        }
        if ( restModel.tokenUrl() != null ) {
            oAuthProviderSetting.tokenUrl( restModel.tokenUrl() );
        }
        if ( restModel.basicUrl() != null ) {
            oAuthProviderSetting.basicUrl( restModel.basicUrl() );
        }
        if ( restModel.domain() != null ) {
            oAuthProviderSetting.domain( restModel.domain() );
        }
        oAuthProviderSetting.pkce( restModel.pkce() );
        oAuthProviderSetting.useDefaultProxy( restModel.useDefaultProxy() );
        oAuthProviderSetting.autoUserCreation( restModel.autoUserCreation() );
        oAuthProviderSetting.allowUserToAccessProfile( restModel.allowUserToAccessProfile() );
        if ( restModel.usernameAttribute() != null ) {
            oAuthProviderSetting.usernameAttribute( restModel.usernameAttribute() );
        }
        if ( restModel.emailAttribute() != null ) {
            oAuthProviderSetting.emailAttribute( restModel.emailAttribute() );
        }
        // Comes from the constant in the interface mapping. The model has no central field, and
        // every entity built here is marked non-central.
        oAuthProviderSetting.central( false );

        return oAuthProviderSetting.build();
    }

    @Override
    public UiOAuthProviderSettingRestModel fromEntity(OAuthProviderSetting entity) {
        if ( entity == null ) {
            return null;
        }

        UiOAuthProviderSettingRestModel.UiOAuthProviderSettingRestModelBuilder uiOAuthProviderSettingRestModel = UiOAuthProviderSettingRestModel.builder();

        // clientId and clientSecret go back out as id and secret, so a GET response includes the
        // secret whenever the entity holds one.
        if ( entity.clientId() != null ) {
            uiOAuthProviderSettingRestModel.id( entity.clientId() );
        }
        if ( entity.clientSecret() != null ) {
            uiOAuthProviderSettingRestModel.secret( entity.clientSecret() );
        }
        if ( entity.name() != null ) {
            uiOAuthProviderSettingRestModel.name( entity.name() );
        }
        // enabled is copied even when false.
        uiOAuthProviderSettingRestModel.enabled( entity.enabled() );
        if ( entity.providerType() != null ) {
            uiOAuthProviderSettingRestModel.providerType( entity.providerType() );
        }
        if ( entity.apiUrl() != null ) {
            uiOAuthProviderSettingRestModel.apiUrl( entity.apiUrl() );
        }
        if ( entity.authUrl() != null ) {
            uiOAuthProviderSettingRestModel.authUrl( entity.authUrl() );
        }
        if ( entity.tokenUrl() != null ) {
            uiOAuthProviderSettingRestModel.tokenUrl( entity.tokenUrl() );
        }
        if ( entity.basicUrl() != null ) {
            uiOAuthProviderSettingRestModel.basicUrl( entity.basicUrl() );
        }
        if ( entity.domain() != null ) {
            uiOAuthProviderSettingRestModel.domain( entity.domain() );
        }
        if ( entity.usernameAttribute() != null ) {
            uiOAuthProviderSettingRestModel.usernameAttribute( entity.usernameAttribute() );
        }
        if ( entity.emailAttribute() != null ) {
            uiOAuthProviderSettingRestModel.emailAttribute( entity.emailAttribute() );
        }
        // The entity's central flag has no target field and is never read.
        uiOAuthProviderSettingRestModel.pkce( entity.pkce() );
        uiOAuthProviderSettingRestModel.useDefaultProxy( entity.useDefaultProxy() );
        uiOAuthProviderSettingRestModel.autoUserCreation( entity.autoUserCreation() );
        uiOAuthProviderSettingRestModel.allowUserToAccessProfile( entity.allowUserToAccessProfile() );

        return uiOAuthProviderSettingRestModel.build();
    }

    @Override
    public List<UiOAuthProviderSettingRestModel> fromEntities(List<OAuthProviderSetting> settings) {
        // A null list maps to null, not to an empty list.
        if ( settings == null ) {
            return null;
        }

        // The list is pre-sized to the source size and keeps the source order. A null element
        // becomes a null entry, because fromEntity returns null for it.
        List<UiOAuthProviderSettingRestModel> list = new ArrayList<UiOAuthProviderSettingRestModel>( settings.size() );
        for ( OAuthProviderSetting oAuthProviderSetting : settings ) {
            list.add( fromEntity( oAuthProviderSetting ) );
        }

        return list;
    }

    @Override
    public OAuthProvidersGeneralSettings toEntity(UiOAuthGeneralSettingsRequest settings) {
        if ( settings == null ) {
            return null;
        }

        OAuthProvidersGeneralSettings.OAuthProvidersGeneralSettingsBuilder oAuthProvidersGeneralSettings = OAuthProvidersGeneralSettings.builder();

        // The record's enabled maps to the entity's enable, and it is copied even when false.
        oAuthProvidersGeneralSettings.enable( settings.enabled() );
        // A null defaultSetting leaves the builder's value untouched instead of setting null
        // explicitly.
        if ( settings.defaultSetting() != null ) {
            oAuthProvidersGeneralSettings.defaultSetting( settings.defaultSetting() );
        }

        return oAuthProvidersGeneralSettings.build();
    }

    @Override
    public UiOAuthGeneralSettingsRequest fromEntity(OAuthProvidersGeneralSettings settings) {
        if ( settings == null ) {
            return null;
        }

        UiOAuthGeneralSettingsRequest.UiOAuthGeneralSettingsRequestBuilder uiOAuthGeneralSettingsRequest = UiOAuthGeneralSettingsRequest.builder();

        // Mirror of the general-settings toEntity above; the entity's enable goes back into the
        // record's enabled.
        uiOAuthGeneralSettingsRequest.enabled( settings.enable() );
        if ( settings.defaultSetting() != null ) {
            uiOAuthGeneralSettingsRequest.defaultSetting( settings.defaultSetting() );
        }

        return uiOAuthGeneralSettingsRequest.build();
    }
}
