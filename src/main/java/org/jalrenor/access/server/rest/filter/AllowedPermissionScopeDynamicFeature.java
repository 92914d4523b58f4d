/*
 * Enforces an AllowedPermissionScope annotation on resource methods and can raise the caller to
 * admin for that request. configure reads the annotation once per method, parses its value into a
 * PermissionScope, and registers a filter carrying that scope and the elevate flag. At request
 * time the filter asserts that the logged-in principal can do the scope. Only after that check
 * passes, and only if elevation is requested, does it swap in a principal holding the admin scope
 * through AuthenticationService. It relies on the principal already set by the earlier
 * authentication filter.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;

import java.io.IOException;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.common.ArgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Priority(AllowedPermissionScopeDynamicFeature.PRIORITY)
public class AllowedPermissionScopeDynamicFeature implements DynamicFeature {

    /**
     * Runs after authentication (1000) and authorization (3100) and before the server-bypass
     * filter (6100), since request filters run in ascending priority.
     */
    static final int PRIORITY = 5100; // after authentication filter

    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;

    @Autowired
    public AllowedPermissionScopeDynamicFeature(AuthenticationService authenticationService,
                                                AuthorizationService authorizationService) {
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        if (!am.isAnnotationPresent(AllowedPermissionScope.class)) {
            return;
        }

        AllowedPermissionScope allowedPermissionScope = am.getAnnotation(AllowedPermissionScope.class);
        String value = allowedPermissionScope.value();
        // The scope is parsed once here, so each request reuses the parsed value instead of
        // parsing the string again.
        PermissionScope permissionScope = PermissionScope.parse(value);
        context.register(new AllowedPermissionScopeFilter(permissionScope, allowedPermissionScope.elevate()), PRIORITY);
    }

    private class AllowedPermissionScopeFilter implements ContainerRequestFilter {
        private final Logger log = LoggerFactory.getLogger(AllowedPermissionScopeFilter.class);

        private final PermissionScope permissionScope;
        private final boolean elevate;

        private AllowedPermissionScopeFilter(PermissionScope permissionScope, boolean elevate) {
            this.permissionScope = ArgUtils.requireNonNull(permissionScope, "permission scope is required for the filter");
            this.elevate = elevate;
        }

        @Override
        public void filter(ContainerRequestContext requestContext) throws IOException {
            // A failing check throws before elevation, so a caller lacking the scope is never
            // elevated.
            authorizationService.assertCanDo(permissionScope);
            elevateIfNeeded();
        }

        private void elevateIfNeeded() {
            // Callers who are already admins are skipped because elevation would add nothing.
            if (!elevate || authorizationService.isAdmin()) {
                log.trace("Elevation not required, or already an admin - will not be elevated");
                return;
            }

            Principal principal = authenticationService.getLoggedInPrincipal();
            // Only token principals carry the scopes and origin data that the elevated principal
            // is built from; other principal types pass through unchanged.
            if (!(principal instanceof TokenPrincipal tokenPrincipal)) {
                log.trace("Logged in principal is not an access token - will not be elevated");
                return;
            }

            log.info("Elevating authenticated principal to admin: {}", tokenPrincipal.getFormattedName());

            // Create a new scope set, which excludes all the token's direct scopes, and add admin scope
            Set<String> scopes = new HashSet<>(tokenPrincipal.getEffectiveScopes());
            scopes.removeAll(tokenPrincipal.getAccessToken().getScope());
            scopes.add("applied-permissions/admin");

            TokenPrincipal elevatedPrincipal = new TokenPrincipal(
                tokenPrincipal.getAccessToken(),
                tokenPrincipal.getOriginUserInfo().getOriginUsername(),
                tokenPrincipal.getOriginUserInfo().getOriginUserIpAddress(),
                scopes
            );

            // Logging in the new principal replaces the current one, so later filters and the
            // resource see admin rights; AuthenticationFilter's response filter logs it out
            // afterwards.
            authenticationService.login(elevatedPrincipal);
        }
    }
}
