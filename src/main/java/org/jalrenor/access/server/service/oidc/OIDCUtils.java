package org.jalrenor.access.server.service.oidc;

import java.util.Optional;

import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.util.TokenScopeUtils;

public final class OIDCUtils {

    private OIDCUtils() {
    }

    /**
     * The project key of the first project role scope in the (space-separated) scope; null when
     * there is none, or the scope is null.
     */
    public static String resolveProjectKey(String scope) {
        return TokenScopeUtils.scopeToList(scope).stream()
                .filter(ScopeContainer::isProjectRoleScope)
                .map(ScopeContainer::extractProjectKeyFromProjectRoleScope)
                .flatMap(Optional::stream)
                .findFirst()
                .orElse(null);
    }
}
