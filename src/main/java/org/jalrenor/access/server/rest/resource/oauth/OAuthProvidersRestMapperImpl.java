/*
 * Implements the OAuth REST mapper by copying fields through the builders of the target types.
 * Every method returns null for a null source and copies primitive booleans unconditionally.
 * Reference fields are copied only when non-null, so a missing value is left at the builder's
 * default rather than set explicitly. fromEntities delegates each element to the setting-level
 * fromEntity, which is where the client secret is masked.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.springframework.stereotype.Component;

@Component
public class OAuthProvidersRestMapperImpl implements OAuthProvidersRestMapper {

    @Override
    public OAuthProviderSetting toEntity(OAuthProviderSettingRestModel request) {
        if ( request == null ) {
            return null;
        }

        OAuthProviderSetting.OAuthProviderSettingBuilder oAuthProviderSetting = OAuthProviderSetting.builder();

        // A null name leaves the builder's value untouched instead of assigning null explicitly;
        // the same pattern repeats for every String field below.
        if ( request.name() != null ) {
            oAuthProviderSetting.name( request.name() );
        }
        // Booleans cannot be null, so enabled here and pkce, useDefaultProxy, autoUserCreation and
        // allowUserToAccessProfile below are copied with no check.
        oAuthProviderSetting.enabled( request.enabled() );
        if ( request.providerType() != null ) {
            oAuthProviderSetting.providerType( request.providerType() );
        }
        if ( request.clientId() != null ) {
            oAuthProviderSetting.clientId( request.clientId() );
        }
        // The secret is copied exactly as received; only the reverse direction masks it.
        if ( request.clientSecret() != null ) {
            oAuthProviderSetting.clientSecret( request.clientSecret() );
        }
        if ( request.apiUrl() != null ) {
            oAuthProviderSetting.apiUrl( request.apiUrl() );
        }
        if ( request.authUrl() != null ) {
            oAuthProviderSetting.authUrl( request.authUrl() );
        }
        if ( request.tokenUrl() != null ) {
            oAuthProviderSetting.tokenUrl( request.tokenUrl() );
        }
        if ( request.basicUrl() != null ) {
            oAuthProviderSetting.basicUrl( request.basicUrl() );
        }
        if ( request.domain() != null ) {
            oAuthProviderSetting.domain( request.domain() );
        }
        oAuthProviderSetting.pkce( request.pkce() );
        oAuthProviderSetting.useDefaultProxy( request.useDefaultProxy() );
        oAuthProviderSetting.autoUserCreation( request.autoUserCreation() );
        oAuthProviderSetting.allowUserToAccessProfile( request.allowUserToAccessProfile() );
        if ( request.usernameAttribute() != null ) {
            oAuthProviderSetting.usernameAttribute( request.usernameAttribute() );
        }
        if ( request.emailAttribute() != null ) {
            oAuthProviderSetting.emailAttribute( request.emailAttribute() );
        }

        // Settings built from REST input are always non-central, whatever the request contains,
        // since the REST model has no central field to carry one.
        oAuthProviderSetting.central( false );

        return oAuthProviderSetting.build();
    }

    @Override
    public List<OAuthProviderSettingRestModel> fromEntities(List<OAuthProviderSetting> settings) {
        // A null list yields null rather than an empty list, while an empty list yields a new
        // empty list.
        if ( settings == null ) {
            return null;
        }

        // Sized to the input so the copy never grows; order is preserved, and a null element
        // becomes a null entry through fromEntity.
        List<OAuthProviderSettingRestModel> list = new ArrayList<OAuthProviderSettingRestModel>( settings.size() );
        for ( OAuthProviderSetting oAuthProviderSetting : settings ) {
            list.add( fromEntity( oAuthProviderSetting ) );
        }

        return list;
    }

    @Override
    public OAuthProviderSettingRestModel fromEntity(OAuthProviderSetting setting) {
        if ( setting == null ) {
            return null;
        }

        OAuthProviderSettingRestModel.OAuthProviderSettingRestModelBuilder oAuthProviderSettingRestModel = OAuthProviderSettingRestModel.builder();

        // Same null-skipping copy as toEntity, except that clientSecret is left out of the field
        // copy and set last from the masking rule.
        if ( setting.name() != null ) {
            oAuthProviderSettingRestModel.name( setting.name() );
        }
        oAuthProviderSettingRestModel.enabled( setting.enabled() );
        if ( setting.providerType() != null ) {
            oAuthProviderSettingRestModel.providerType( setting.providerType() );
        }
        if ( setting.clientId() != null ) {
            oAuthProviderSettingRestModel.clientId( setting.clientId() );
        }
        if ( setting.apiUrl() != null ) {
            oAuthProviderSettingRestModel.apiUrl( setting.apiUrl() );
        }
        if ( setting.authUrl() != null ) {
            oAuthProviderSettingRestModel.authUrl( setting.authUrl() );
        }
        if ( setting.tokenUrl() != null ) {
            oAuthProviderSettingRestModel.tokenUrl( setting.tokenUrl() );
        }
        if ( setting.basicUrl() != null ) {
            oAuthProviderSettingRestModel.basicUrl( setting.basicUrl() );
        }
        if ( setting.domain() != null ) {
            oAuthProviderSettingRestModel.domain( setting.domain() );
        }
        if ( setting.usernameAttribute() != null ) {
            oAuthProviderSettingRestModel.usernameAttribute( setting.usernameAttribute() );
        }
        if ( setting.emailAttribute() != null ) {
            oAuthProviderSettingRestModel.emailAttribute( setting.emailAttribute() );
        }
        oAuthProviderSettingRestModel.pkce( setting.pkce() );
        oAuthProviderSettingRestModel.useDefaultProxy( setting.useDefaultProxy() );
        oAuthProviderSettingRestModel.autoUserCreation( setting.autoUserCreation() );
        oAuthProviderSettingRestModel.allowUserToAccessProfile( setting.allowUserToAccessProfile() );
        // Example: a stored secret "abc" is returned as the placeholder, while null, "" or "   "
        // come back as null, because StringUtils.isBlank treats whitespace-only text as blank.
        // Clients can thus tell whether a secret is set without seeing it.
        oAuthProviderSettingRestModel.clientSecret( StringUtils.isBlank(setting.clientSecret()) ? null : PASSWORD_PLACEHOLDER );

        return oAuthProviderSettingRestModel.build();
    }

    @Override
    public OAuthProviderGeneralSettingsRequest fromEntity(OAuthProvidersGeneralSettings generalSettings) {
        if ( generalSettings == null ) {
            return null;
        }

        OAuthProviderGeneralSettingsRequest.OAuthProviderGeneralSettingsRequestBuilder oAuthProviderGeneralSettingsRequest = OAuthProviderGeneralSettingsRequest.builder();

        // The entity's enable flag becomes the request's enabled field, since the name differs
        // between the two types.
        oAuthProviderGeneralSettingsRequest.enabled( generalSettings.enable() );
        // A null default setting stays unset on the builder, so the built record's component is
        // null as well.
        if ( generalSettings.defaultSetting() != null ) {
            oAuthProviderGeneralSettingsRequest.defaultSetting( generalSettings.defaultSetting() );
        }

        return oAuthProviderGeneralSettingsRequest.build();
    }

    @Override
    public OAuthProvidersGeneralSettings toEntity(OAuthProviderGeneralSettingsRequest settings) {
        if ( settings == null ) {
            return null;
        }

        OAuthProvidersGeneralSettings.OAuthProvidersGeneralSettingsBuilder oAuthProvidersGeneralSettings = OAuthProvidersGeneralSettings.builder();

        // Reverse of the pairing above: enabled from the request is stored as enable on the
        // entity.
        oAuthProvidersGeneralSettings.enable( settings.enabled() );
        if ( settings.defaultSetting() != null ) {
            oAuthProvidersGeneralSettings.defaultSetting( settings.defaultSetting() );
        }

        return oAuthProvidersGeneralSettings.build();
    }
}
