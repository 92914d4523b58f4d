package org.jalrenor.access.server.rest.resource.oidc;

import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.springframework.stereotype.Component;

/**
 * REST-boundary masking: when {@code security.oidc.hideGlobalIdentityMappingsFromProjectAdmins=true}, hide every global mapping from
 * non-platform-admin callers (including project admins).
 */
@Component
public class OidcGlobalMappingVisibilityPolicy {
    private final InternalConfigurationServicePool configPool;
    private final AuthorizationService authorizationService;

    public OidcGlobalMappingVisibilityPolicy(InternalConfigurationServicePool configPool, AuthorizationService authorizationService) {
        this.configPool = configPool;
        this.authorizationService = authorizationService;
    }

    /**
     * @return true when global (project-less) OIDC identity mappings must be omitted from REST list/get responses.
     */
    public boolean isGlobalHiddenForCaller() {
        // Hidden only when the flag is on and the caller is not a platform admin. The
        // configuration is fetched on every call rather than held in a field, so a changed flag
        // applies to the next request.
        return ((AccessConfiguration) configPool.getInternalConfigurationService().getConfiguration()).getSecurity().getOidc().getHideGlobalIdentityMappingsFromProjectAdmins() && !authorizationService.loggedInAdmin();
    }
}
