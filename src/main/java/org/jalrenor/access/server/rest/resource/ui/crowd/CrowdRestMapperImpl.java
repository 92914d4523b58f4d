/*
 * Implements CrowdRestMapper by copying fields through builders, with object fields copied only
 * when non-null. Each settings builder is then handed to the interface's after-mapping default,
 * and that default's result is returned. Group-to-REST mapping instead collects values into locals
 * and calls a constructor.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import org.jalrenor.access.server.model.CrowdGroup;
import org.jalrenor.access.server.model.CrowdSetting;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

@Component
public class CrowdRestMapperImpl implements CrowdRestMapper {

    @Override
    public CrowdSetting toEntity(CrowdSettingRestModel model, CryptoService cryptoService) {
        // A null model gives null, and the CryptoService is never called.
        if (model == null) {
            return null;
        }

        CrowdSetting.CrowdSettingBuilder crowdSetting = CrowdSetting.builder();

        // Primitive flags and the interval are copied without a null check because they cannot be
        // null.
        crowdSetting.enable( model.isEnableIntegration() );
        if ( model.getServerUrl() != null ) {
            crowdSetting.serverUrl( model.getServerUrl() );
        }
        if ( model.getApplicationName() != null ) {
            crowdSetting.applicationName( model.getApplicationName() );
        }
        // This plain copy is replaced by the decrypted value when decrypt runs below.
        if ( model.getPassword() != null ) {
            crowdSetting.password( model.getPassword() );
        }
        crowdSetting.sessionValidationInterval( model.getSessionValidationInterval() );
        crowdSetting.useDefaultProxy( model.isUseDefaultProxy() );
        crowdSetting.autoUserCreation( model.isAutoUserCreation() );
        crowdSetting.allowUserToAccessProfile( model.isAllowUserToAccessProfile() );
        if ( model.getCustomCookieTokenKey() != null ) {
            crowdSetting.customCookieTokenKey( model.getCustomCookieTokenKey() );
        }
        crowdSetting.directAuthentication( model.isDirectAuthentication() );
        crowdSetting.overrideAllGroupsUponLogin( model.isOverrideAllGroupsUponLogin() );
        // decrypt builds and returns the entity. The build below is only a fallback for when the
        // hook yields null.
        CrowdSetting target = decrypt(crowdSetting, model, cryptoService);
        if (target != null) {
            return target;
        }

        return crowdSetting.build();
    }

    @Override
    public CrowdSettingRestModel toRestModel(CrowdSetting entity, CryptoService cryptoService, AccessCrowdClientSupplier crowdClientSupplier) {
        if ( entity == null ) {
            return null;
        }

        CrowdSettingRestModel.CrowdSettingRestModelBuilder crowdSettingRestModel = CrowdSettingRestModel.builder();

        crowdSettingRestModel.enableIntegration( entity.isEnable() );
        if ( entity.getServerUrl() != null ) {
            crowdSettingRestModel.serverUrl( entity.getServerUrl() );
        }
        if ( entity.getApplicationName() != null ) {
            crowdSettingRestModel.applicationName( entity.getApplicationName() );
        }
        if ( entity.getPassword() != null ) {
            // This copy is replaced by the encrypted value in the after-mapping step.
            crowdSettingRestModel.password( entity.getPassword() );
        }
        crowdSettingRestModel.sessionValidationInterval( entity.getSessionValidationInterval() );
        crowdSettingRestModel.useDefaultProxy( entity.isUseDefaultProxy() );
        crowdSettingRestModel.autoUserCreation( entity.isAutoUserCreation() );
        crowdSettingRestModel.allowUserToAccessProfile( entity.isAllowUserToAccessProfile() );
        // The after-mapping step later overwrites this with the supplier's cookie name.
        if ( entity.getCustomCookieTokenKey() != null ) {
            crowdSettingRestModel.customCookieTokenKey( entity.getCustomCookieTokenKey() );
        }
        crowdSettingRestModel.directAuthentication( entity.isDirectAuthentication() );
        crowdSettingRestModel.overrideAllGroupsUponLogin( entity.isOverrideAllGroupsUponLogin() );

        // This resolves to the interface's builder-taking default overload, which encrypts the
        // password, sets the cookie key and builds.
        CrowdSettingRestModel target = toRestModel(crowdSettingRestModel, entity, cryptoService, crowdClientSupplier);
        if (target != null) {
            return target;
        }

        return crowdSettingRestModel.build();
    }

    @Override
    public CrowdGroup toEntity(CrowdGroupRestModel model) {
        if ( model == null ) {
            return null;
        }

        CrowdGroup.CrowdGroupBuilder crowdGroup = CrowdGroup.builder();

        if ( model.getGroupName() != null ) {
            crowdGroup.groupName( model.getGroupName() );
        }
        if ( model.getDescription() != null ) {
            crowdGroup.description( model.getDescription() );
        }
        crowdGroup.existsInArtifactory( model.isExistsInArtifactory() );

        return crowdGroup.build();
    }

    @Override
    public CrowdGroupRestModel toRestModel(CrowdGroup entity) {
        if ( entity == null ) {
            return null;
        }

        // The values are gathered into locals because the REST model is built through its
        // four-argument constructor, not a builder.
        String groupName = null;
        String description = null;
        boolean existsInArtifactory = false;

        if ( entity.groupName() != null ) {
            groupName = entity.groupName();
        }
        if ( entity.description() != null ) {
            description = entity.description();
        }
        existsInArtifactory = entity.existsInArtifactory();

        // CrowdGroup supplies no value for importIntoArtifactory, so every mapped group has it
        // false.
        boolean importIntoArtifactory = false;

        CrowdGroupRestModel crowdGroupRestModel = new CrowdGroupRestModel( groupName, description, existsInArtifactory, importIntoArtifactory );

        return crowdGroupRestModel;
    }
}
