/*
 * Implements the HttpSsoSetting conversions by hand, copying the same five fields through
 * builders. Both toEntity overloads build the stored setting from a request model, while
 * toUiRestModel and toRestModel build the two response shapes from it. Each method returns null
 * for null input. Each copies the remote user variable only when it is non-null, otherwise leaving
 * whatever the builder gives that field.
 */
package org.jalrenor.access.server.rest.resource.ui.httpsso;

import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.jalrenor.access.server.rest.resource.auth.HttpSsoSettingRestModel;
import org.springframework.stereotype.Component;

@Component
public class HttpSsoRestMapperImpl implements HttpSsoRestMapper {

    @Override
    public HttpSsoSetting toEntity(HttpSsoSettingUiRestModel httpSsoSettingRestModel) {
        // A null model maps to null rather than to an empty setting, so callers must handle a null
        // result.
        if (httpSsoSettingRestModel == null) {
            return null;
        }

        HttpSsoSetting.HttpSsoSettingBuilder httpSsoSetting = HttpSsoSetting.builder();

        httpSsoSetting.httpSsoProxied(httpSsoSettingRestModel.isHttpSsoProxied());
        httpSsoSetting.autoCreateUser(httpSsoSettingRestModel.isAutoCreateUser());
        httpSsoSetting.allowUserToAccessProfile(httpSsoSettingRestModel.isAllowUserToAccessProfile());
        // Skipping a null keeps the builder's own value for this field instead of setting null
        // explicitly, while the boolean flags around it are copied unconditionally.
        if (httpSsoSettingRestModel.getRemoteUserRequestVariable() != null) {
            httpSsoSetting.remoteUserRequestVariable(httpSsoSettingRestModel.getRemoteUserRequestVariable());
        }
        httpSsoSetting.syncLdapGroups(httpSsoSettingRestModel.isSyncLdapGroups());

        return httpSsoSetting.build();
    }

    @Override
    public HttpSsoSettingUiRestModel toUiRestModel(HttpSsoSetting httpSsoSetting) {
        // Same null rule as the entity mappings: no setting in, no model out.
        if (httpSsoSetting == null) {
            return null;
        }

        HttpSsoSettingUiRestModel.HttpSsoSettingUiRestModelBuilder httpSsoSettingUiRestModel = HttpSsoSettingUiRestModel.builder();

        httpSsoSettingUiRestModel.httpSsoProxied(httpSsoSetting.isHttpSsoProxied());
        httpSsoSettingUiRestModel.autoCreateUser(httpSsoSetting.isAutoCreateUser());
        httpSsoSettingUiRestModel.allowUserToAccessProfile(httpSsoSetting.isAllowUserToAccessProfile());
        if (httpSsoSetting.getRemoteUserRequestVariable() != null) {
            httpSsoSettingUiRestModel.remoteUserRequestVariable(httpSsoSetting.getRemoteUserRequestVariable());
        }
        httpSsoSettingUiRestModel.syncLdapGroups(httpSsoSetting.isSyncLdapGroups());

        return httpSsoSettingUiRestModel.build();
    }

    /**
     * This is the same field-by-field copy as the UI overload, but for the auth REST model. A
     * field added to the setting is copied only if it is added to all four methods here.
     */
    @Override
    public HttpSsoSetting toEntity(HttpSsoSettingRestModel httpSsoSettingRestModel) {
        if (httpSsoSettingRestModel == null) {
            return null;
        }

        HttpSsoSetting.HttpSsoSettingBuilder httpSsoSetting = HttpSsoSetting.builder();

        httpSsoSetting.httpSsoProxied(httpSsoSettingRestModel.isHttpSsoProxied());
        httpSsoSetting.autoCreateUser(httpSsoSettingRestModel.isAutoCreateUser());
        httpSsoSetting.allowUserToAccessProfile(httpSsoSettingRestModel.isAllowUserToAccessProfile());
        if (httpSsoSettingRestModel.getRemoteUserRequestVariable() != null) {
            httpSsoSetting.remoteUserRequestVariable(httpSsoSettingRestModel.getRemoteUserRequestVariable());
        }
        httpSsoSetting.syncLdapGroups(httpSsoSettingRestModel.isSyncLdapGroups());

        return httpSsoSetting.build();
    }

    /**
     * Builds the auth REST model. A setting whose remote user variable is null yields a model
     * holding that builder's value for the field.
     */
    @Override
    public HttpSsoSettingRestModel toRestModel(HttpSsoSetting httpSsoSetting) {
        if (httpSsoSetting == null) {
            return null;
        }

        HttpSsoSettingRestModel.HttpSsoSettingRestModelBuilder httpSsoSettingRestModel = HttpSsoSettingRestModel.builder();

        httpSsoSettingRestModel.httpSsoProxied(httpSsoSetting.isHttpSsoProxied());
        httpSsoSettingRestModel.autoCreateUser(httpSsoSetting.isAutoCreateUser());
        httpSsoSettingRestModel.allowUserToAccessProfile(httpSsoSetting.isAllowUserToAccessProfile());
        if (httpSsoSetting.getRemoteUserRequestVariable() != null) {
            httpSsoSettingRestModel.remoteUserRequestVariable(httpSsoSetting.getRemoteUserRequestVariable());
        }
        httpSsoSettingRestModel.syncLdapGroups(httpSsoSetting.isSyncLdapGroups());

        return httpSsoSettingRestModel.build();
    }
}
