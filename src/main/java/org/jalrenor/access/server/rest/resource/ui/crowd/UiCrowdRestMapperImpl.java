/*
 * Implements UiCrowdRestMapper field by field with Lombok-style builders for the two setting
 * directions and the group directions. A null source always yields null, and nullable references
 * are copied only when non-null. Primitive flags and the session interval are copied
 * unconditionally. Each setting conversion ends by calling the interface's @AfterMapping default
 * method, which builds the final object with the password, and outbound the cookie key, rewritten.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

@Component
public class UiCrowdRestMapperImpl implements UiCrowdRestMapper {

    @Override
    public CrowdSetting toEntity(UiCrowdSettingRestModel uiCrowdSettingRestModel, CryptoService cryptoService) {
        if (uiCrowdSettingRestModel == null) {
            return null;
        }

        CrowdSetting.CrowdSettingBuilder crowdSetting = CrowdSetting.builder();

        crowdSetting.enable(uiCrowdSettingRestModel.isEnableIntegration());
        // Null-valued references are skipped, leaving the builder's default for that field.
        if (uiCrowdSettingRestModel.getServerUrl() != null) {
            crowdSetting.serverUrl(uiCrowdSettingRestModel.getServerUrl());
        }
        if (uiCrowdSettingRestModel.getApplicationName() != null) {
            crowdSetting.applicationName(uiCrowdSettingRestModel.getApplicationName());
        }
        // The raw password set here is overwritten by the decrypt hook below.
        if (uiCrowdSettingRestModel.getPassword() != null) {
            crowdSetting.password(uiCrowdSettingRestModel.getPassword());
        }
        crowdSetting.sessionValidationInterval(uiCrowdSettingRestModel.getSessionValidationInterval());
        crowdSetting.useDefaultProxy(uiCrowdSettingRestModel.isUseDefaultProxy());
        crowdSetting.autoUserCreation(uiCrowdSettingRestModel.isAutoUserCreation());
        crowdSetting.allowUserToAccessProfile(uiCrowdSettingRestModel.isAllowUserToAccessProfile());
        if (uiCrowdSettingRestModel.getCustomCookieTokenKey() != null) {
            crowdSetting.customCookieTokenKey(uiCrowdSettingRestModel.getCustomCookieTokenKey());
        }
        crowdSetting.directAuthentication(uiCrowdSettingRestModel.isDirectAuthentication());
        crowdSetting.overrideAllGroupsUponLogin(uiCrowdSettingRestModel.isOverrideAllGroupsUponLogin());

        // The decrypt hook builds and returns the entity. The plain build below is used only if
        // the hook returns null.
        CrowdSetting target = decrypt(crowdSetting, uiCrowdSettingRestModel, cryptoService);
        if (target != null) {
            return target;
        }

        return crowdSetting.build();
    }

    @Override
    public UiCrowdSettingRestModel toRestModel(CrowdSetting crowdSetting, CryptoService cryptoService, AccessCrowdClientSupplier crowdClientSupplier) {
        if (crowdSetting == null) {
            return null;
        }

        UiCrowdSettingRestModel.UiCrowdSettingRestModelBuilder uiCrowdSettingRestModel = UiCrowdSettingRestModel.builder();

        uiCrowdSettingRestModel.enableIntegration(crowdSetting.isEnable());
        if (crowdSetting.getServerUrl() != null) {
            uiCrowdSettingRestModel.serverUrl(crowdSetting.getServerUrl());
        }
        if (crowdSetting.getApplicationName() != null) {
            uiCrowdSettingRestModel.applicationName(crowdSetting.getApplicationName());
        }
        // Overwritten by the encrypt hook, so the raw stored password is not what the client
        // receives.
        if (crowdSetting.getPassword() != null) {
            uiCrowdSettingRestModel.password(crowdSetting.getPassword());
        }
        uiCrowdSettingRestModel.sessionValidationInterval(crowdSetting.getSessionValidationInterval());
        uiCrowdSettingRestModel.useDefaultProxy(crowdSetting.isUseDefaultProxy());
        uiCrowdSettingRestModel.autoUserCreation(crowdSetting.isAutoUserCreation());
        uiCrowdSettingRestModel.allowUserToAccessProfile(crowdSetting.isAllowUserToAccessProfile());
        // Also overwritten by the hook, which takes the cookie name from the supplier.
        if (crowdSetting.getCustomCookieTokenKey() != null) {
            uiCrowdSettingRestModel.customCookieTokenKey(crowdSetting.getCustomCookieTokenKey());
        }
        uiCrowdSettingRestModel.directAuthentication(crowdSetting.isDirectAuthentication());
        uiCrowdSettingRestModel.overrideAllGroupsUponLogin(crowdSetting.isOverrideAllGroupsUponLogin());

        // Calls the @AfterMapping overload that takes a builder as its first argument, not this
        // method. The returned model has the encrypted password and the supplier's cookie key.
        UiCrowdSettingRestModel target = toRestModel(uiCrowdSettingRestModel, crowdSetting, cryptoService, crowdClientSupplier);
        if (target != null) {
            return target;
        }

        return uiCrowdSettingRestModel.build();
    }

    @Override
    public CrowdGroup toEntity(UiCrowdGroupRestModel uiCrowdGroupRestModel) {
        if (uiCrowdGroupRestModel == null) {
            return null;
        }

        CrowdGroup.CrowdGroupBuilder crowdGroup = CrowdGroup.builder();

        // The import flag of the UI model is not copied here; the resource uses it only to filter
        // groups before mapping.
        if (uiCrowdGroupRestModel.getGroupName() != null) {
            crowdGroup.groupName(uiCrowdGroupRestModel.getGroupName());
        }
        if (uiCrowdGroupRestModel.getDescription() != null) {
            crowdGroup.description(uiCrowdGroupRestModel.getDescription());
        }
        crowdGroup.existsInArtifactory(uiCrowdGroupRestModel.isExistsInArtifactory());

        return crowdGroup.build();
    }

    @Override
    public UiCrowdGroupRestModel toRestModel(CrowdGroup crowdGroup) {
        if (crowdGroup == null) {
            return null;
        }

        // Unlike the other conversions, this direction fills locals and uses the all-arguments
        // constructor instead of a builder.
        String groupName = null;
        String description = null;
        boolean existsInArtifactory = false;

        if (crowdGroup.groupName() != null) {
            groupName = crowdGroup.groupName();
        }
        if (crowdGroup.description() != null) {
            description = crowdGroup.description();
        }
        existsInArtifactory = crowdGroup.existsInArtifactory();

        // Every outbound group starts unselected for import, whatever its existence flag says.
        boolean importIntoArtifactory = false;

        UiCrowdGroupRestModel uiCrowdGroupRestModel = new UiCrowdGroupRestModel(groupName, description, existsInArtifactory, importIntoArtifactory);

        return uiCrowdGroupRestModel;
    }
}
