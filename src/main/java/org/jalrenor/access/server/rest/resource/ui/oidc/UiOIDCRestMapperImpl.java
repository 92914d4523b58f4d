/*
 * Provides the concrete mapper bean. It is marked @Primary, so injecting UiOIDCRestMapper resolves
 * to this decorated version rather than the generated delegate. It inherits the decorator's
 * permission-flag overrides. Every other mapping method forwards unchanged to the delegate, which
 * holds the MapStruct logic.
 */
package org.jalrenor.access.server.rest.resource.ui.oidc;

import java.util.List;

import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.rest.resource.oidc.OIDCConfigRestModel;
import org.jalrenor.access.server.rest.resource.ui.github.oidc.UiGithubRepository;
import org.jalrenor.access.server.service.oidc.OIDCDiscovery;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class UiOIDCRestMapperImpl extends UiOIDCRestMapperDecorator {

    /**
     * The decorator's delegate field is private and not reachable here, so this class declares its
     * own. It is injected with the same "delegate" qualifier.
     */
    @Autowired
    @Qualifier("delegate")
    private UiOIDCRestMapper delegate;

    @Override
    public OIDCConfig toEntity(OIDCConfigRestModel uiOidcConfigRestModel) {
        // Pure pass-through: the strictConfiguration rule runs inside the delegate.
        return delegate.toEntity(uiOidcConfigRestModel);
    }

    @Override
    public OIDCConfigRestModel toRestModel(OIDCConfig oidcConfig) {
        return delegate.toRestModel(oidcConfig);
    }

    @Override
    public List<OIDCConfigRestModel> toRestModels(List<OIDCConfig> oidcConfigs) {
        return delegate.toRestModels(oidcConfigs);
    }

    @Override
    public UiIdentityMappingRestModel toUiRestModel(IdentityMapping identityMapping) {
        // Forwarded directly, so the claims serialization and token-spec conversion come from the
        // delegate. No permission flag is added.
        return delegate.toUiRestModel(identityMapping);
    }

    @Override
    public UiOIDCTokenRequestEntityModel toUiRestModel(OIDCTokenRequestEntityModel tokenRequestEntityModel) {
        return delegate.toUiRestModel(tokenRequestEntityModel);
    }


    @Override
    public IdentityMapping toEntity(UiIdentityMappingRestModel identityMappingRestModel) {
        // Forwarded directly. The delegate resolves the projectKey from the token spec's scope.
        return delegate.toEntity(identityMappingRestModel);
    }

    @Override
    public OIDCTokenRequestEntityModel toEntity(UiOIDCTokenRequestEntityModel tokenSpec) {
        // Forwarded directly. Expiry defaulting and audience resolution happen in the delegate.
        return delegate.toEntity(tokenSpec);
    }

    @Override
    public ClaimsSupportedRestModel toRestModel(OIDCDiscovery oidcDiscovery) {
        return delegate.toRestModel(oidcDiscovery);
    }

    @Override
    public List<GithubRepository> toEntity(List<UiGithubRepository> repositories) {
        // Forwarded directly. The delegate's list mapping calls its own single-repository method,
        // not the override below.
        return delegate.toEntity(repositories);
    }

    @Override
    public GithubRepository toEntity(UiGithubRepository repository) {
        return delegate.toEntity(repository);
    }
}
