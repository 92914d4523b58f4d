/*
 * Implements CrowdRestMapper as a Spring component. Each direction copies fields into a builder,
 * then hands the builder to the interface's AfterMapping default method. Both directions return
 * null for null input. Booleans and the session interval are copied unconditionally, while string
 * fields are copied only when non-null, so the builder's own value stays otherwise. Because the
 * hooks shown end by calling build, each method returns the hook's result, and its trailing build
 * is reached only if a hook returns null.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

@Component
public class CrowdRestMapperImpl implements CrowdRestMapper {

    @Override
    public CrowdSetting toEntity(CrowdSettingRestModel crowdSettingRestModel, CryptoService cryptoService) {
        if ( crowdSettingRestModel == null ) {
            return null;
        }

        CrowdSetting.CrowdSettingBuilder crowdSetting = CrowdSetting.builder();

        // The one renamed field: the REST flag enableIntegration becomes the entity's enable.
        crowdSetting.enable( crowdSettingRestModel.isEnableIntegration() );
        if ( crowdSettingRestModel.getServerUrl() != null ) {
            crowdSetting.serverUrl( crowdSettingRestModel.getServerUrl() );
        }
        if ( crowdSettingRestModel.getApplicationName() != null ) {
            crowdSetting.applicationName( crowdSettingRestModel.getApplicationName() );
        }
        if ( crowdSettingRestModel.getPassword() != null ) {
            // The raw request password set here is replaced by the decrypt hook below, so the hook
            // must run after this copy.
            crowdSetting.password( crowdSettingRestModel.getPassword() );
        }
        // Copied with no null check, unlike the string fields.
        crowdSetting.sessionValidationInterval( crowdSettingRestModel.getSessionValidationInterval() );
        crowdSetting.useDefaultProxy( crowdSettingRestModel.isUseDefaultProxy() );
        crowdSetting.autoUserCreation( crowdSettingRestModel.isAutoUserCreation() );
        crowdSetting.allowUserToAccessProfile( crowdSettingRestModel.isAllowUserToAccessProfile() );
        if ( crowdSettingRestModel.getCustomCookieTokenKey() != null ) {
            crowdSetting.customCookieTokenKey( crowdSettingRestModel.getCustomCookieTokenKey() );
        }
        crowdSetting.directAuthentication( crowdSettingRestModel.isDirectAuthentication() );
        crowdSetting.overrideAllGroupsUponLogin( crowdSettingRestModel.isOverrideAllGroupsUponLogin() );

        // decrypt sets the password to cryptoService.decryptIfNeeded of the request password and
        // builds, so its non-null result is the entity returned.
        CrowdSetting target = decrypt( crowdSetting, crowdSettingRestModel, cryptoService );
        if ( target != null ) {
            return target;
        }

        // Reached only when the hook returns null.
        return crowdSetting.build();
    }

    @Override
    public CrowdSettingRestModel toRestModel(CrowdSetting crowdSetting, CryptoService cryptoService, AccessCrowdClientSupplier accessCrowdClientSupplier) {
        if ( crowdSetting == null ) {
            return null;
        }

        CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel = CrowdSettingRestModel.builder();

        // The entity's enable becomes enableIntegration in the REST model.
        crowdSettingRestModel.enableIntegration( crowdSetting.isEnable() );
        if ( crowdSetting.getServerUrl() != null ) {
            crowdSettingRestModel.serverUrl( crowdSetting.getServerUrl() );
        }
        if ( crowdSetting.getApplicationName() != null ) {
            crowdSettingRestModel.applicationName( crowdSetting.getApplicationName() );
        }
        if ( crowdSetting.getPassword() != null ) {
            // The stored password copied here is replaced with its encrypted form by the hook.
            crowdSettingRestModel.password( crowdSetting.getPassword() );
        }
        crowdSettingRestModel.sessionValidationInterval( crowdSetting.getSessionValidationInterval() );
        crowdSettingRestModel.useDefaultProxy( crowdSetting.isUseDefaultProxy() );
        crowdSettingRestModel.autoUserCreation( crowdSetting.isAutoUserCreation() );
        crowdSettingRestModel.allowUserToAccessProfile( crowdSetting.isAllowUserToAccessProfile() );
        if ( crowdSetting.getCustomCookieTokenKey() != null ) {
            // Overwritten by setCustomCookieName in the hook with the supplier's cookie name.
            crowdSettingRestModel.customCookieTokenKey( crowdSetting.getCustomCookieTokenKey() );
        }
        crowdSettingRestModel.directAuthentication( crowdSetting.isDirectAuthentication() );
        crowdSettingRestModel.overrideAllGroupsUponLogin( crowdSetting.isOverrideAllGroupsUponLogin() );

        // Calls the builder-first AfterMapping overload, not this method again, because the
        // parameter types differ.
        CrowdSettingRestModel target = toRestModel( crowdSettingRestModel, crowdSetting, cryptoService, accessCrowdClientSupplier );
        if ( target != null ) {
            return target;
        }

        return crowdSettingRestModel.build();
    }
}
