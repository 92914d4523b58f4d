/*
 * Wraps the generated mapper, injected as "delegate", and adds permission flags to UI models.
 * These are readOnly on identity-mapping responses and on configs, and canWriteMappings on
 * configs. The flags are computed from the logged-in user's admin status and project-admin rights
 * at mapping time, so results depend on the current request's user. The class is abstract;
 * UiOIDCRestMapperImpl supplies the methods it does not override by forwarding them to the
 * delegate.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import java.util.List;

import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.projects.ProjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.CollectionUtils;

public abstract class UiOIDCRestMapperDecorator implements UiOIDCRestMapper {

    /**
     * This is the MapStruct-generated implementation. Calling it skips this class's permission
     * logic.
     */
    @Autowired
    @Qualifier("delegate")
    private UiOIDCRestMapper delegate;

    @Autowired
    private ProjectAdminAuthenticator projectAdminAuthenticator;

    @Autowired
    private AuthorizationService authorizationService;

    @Override
    public List<UiIdentityMappingResponseRestModel> toUiResponseRestModel(List<IdentityMapping> identityMapping) {
        // Returns an empty immutable list instead of null for a null or empty input. The generated
        // list mapping would return null for null.
        if (CollectionUtils.isEmpty(identityMapping)) {
            return List.of();
        }
        // The method reference goes through this class's single-item override, so every element
        // gets its readOnly flag.
        return identityMapping.stream().map(this::toUiResponseRestModel).toList();
    }

    @Override
    public UiIdentityMappingResponseRestModel toUiResponseRestModel(IdentityMapping identityMapping) {
        UiIdentityMappingResponseRestModel result = delegate.toUiResponseRestModel(identityMapping);
        // The delegate's result is rebuilt through toBuilder, so only readOnly changes.
        return addReadOnlyToUiIdentityMappingResponseRestModel(result.toBuilder(), result);
    }

    /**
     * Administrators may edit every identity mapping. For everyone else, global mappings are read-only
     * and project mappings depend on the permissions for the mapping's project key.
     */
    private UiIdentityMappingResponseRestModel addReadOnlyToUiIdentityMappingResponseRestModel(
            UiIdentityMappingResponseRestModel.UiIdentityMappingResponseRestModelBuilder builder,
            UiIdentityMappingResponseRestModel model) {
        if (authorizationService.loggedInAdmin()) {
            return builder.readOnly(false).build();
        }
        if (isGlobalMapping(model)) {
            return builder.readOnly(true).build();
        }
        return builder.readOnly(!projectAdminAuthenticator.canAdminOrProjectAdminManageResources(model.projectKey()))
                .build();
    }

    private boolean isGlobalMapping(UiIdentityMappingResponseRestModel model) {
        // The "default" check is case-sensitive, so "Default" is treated as a project key.
        return model.projectKey() == null || model.projectKey().isEmpty() || model.projectKey().equals("default");
    }

    @Override
    public UiOIDCConfigRestModel toUiRestModel(OIDCConfig oidcConfig, OIDCService oidcService, String projectKey) {
        // canWriteMappings depends on the requested projectKey, not on any project of the config
        // itself.
        final UiOIDCConfigRestModel uiRestModel = delegate.toUiRestModel(oidcConfig, oidcService, projectKey);
        return setReadOnly(uiRestModel, projectKey)
                .canWriteMappings(
                        projectAdminAuthenticator.canAdminOrProjectAdminManageResources(projectKey)
                )
                .build();
    }

    @Override
    public UiOIDCConfigRestModel toResponseRestModel(OIDCConfig oidcConfig, String projectKey) {
        final UiOIDCConfigRestModel uiRestModel = delegate.toResponseRestModel(oidcConfig, projectKey);
        // Applies the same flag logic as the list variant, for a single config.
        return setReadOnly(uiRestModel, projectKey)
                .canWriteMappings(
                        projectAdminAuthenticator.canAdminOrProjectAdminManageResources(projectKey)
                )
                .build();
    }

    private UiOIDCConfigRestModel.UiOIDCConfigRestModelBuilder setReadOnly(UiOIDCConfigRestModel uiRestModel, String projectKey) {
        // A config is writable only for an admin on a project key that ProjectUtils treats as
        // default. For example, an admin with key "p1" still sees readOnly true.
        return uiRestModel.toBuilder()
                .readOnly(!ProjectUtils.isDefault(projectKey) || !authorizationService.isAdmin());
    }
}
