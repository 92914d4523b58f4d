/*
 * Registers a request filter for each resource method carrying AllowServerAuthenticationBypass,
 * and that filter enforces the annotation's allowedScope. Jersey calls configure once per resource
 * method; a matching method gets its own filter instance holding the scope string. At request time
 * the filter uses the shared AuthorizationService. When multi-tenancy is enabled, the check uses a
 * JWT parsed straight from the Authorization header; otherwise it checks the logged-in principal
 * against the parsed scope.
 */
package org.jalrenor.access.server.rest.filter;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.FeatureContext;
import jakarta.ws.rs.core.HttpHeaders;

import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.common.PermissionScope;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.common.ArgUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Priority(AllowServerAuthenticationBypassDynamicFeature.PRIORITY)
public class AllowServerAuthenticationBypassDynamicFeature implements DynamicFeature {

    /**
     * Request filters run in ascending priority, so this one follows the authentication (1000),
     * authorization (3100) and allowed-permission-scope (5100) filters of this package.
     */
    static final int PRIORITY = 6100; // after authorization filter

    private final AuthorizationService authorizationService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public AllowServerAuthenticationBypassDynamicFeature(AuthorizationService authorizationService,
                                                         MultiTenantService multiTenantService) {
        this.authorizationService = authorizationService;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        AnnotatedMethod am = new AnnotatedMethod(resourceInfo.getResourceMethod());
        // Unannotated methods get no filter, so no bypass scope check applies to them.
        if (!am.isAnnotationPresent(AllowServerAuthenticationBypass.class)) {
            return;
        }

        AllowServerAuthenticationBypass allowServerAuthenticationBypass = am.getAnnotation(AllowServerAuthenticationBypass.class);
        String allowedScope = allowServerAuthenticationBypass.allowedScope();
        // The filter is registered per method, so it runs only for requests routed to this method.
        context.register(new AllowServerAuthenticationBypassFilter(allowedScope), PRIORITY);
    }

    private class AllowServerAuthenticationBypassFilter implements ContainerRequestFilter {

        private final String permissionScope;

        private AllowServerAuthenticationBypassFilter(String permissionScope) {
            this.permissionScope = ArgUtils.requireNonNull(permissionScope, "permission scope is required for the filter");
        }

        @Override
        public void filter(ContainerRequestContext requestContext) {
            // In multi-tenant mode the token sent in the header is checked directly rather than
            // the principal that authentication logged in.
            if (multiTenantService.isEnabled()) {
                var jwtToken = extractTokenFromAuthHeader(requestContext);
                authorizationService.assertHasScope(permissionScope, jwtToken);
            } else {
                // This branch parses the scope string on every request, while the multi-tenant
                // branch passes the raw string on.
                authorizationService.assertCanDo(PermissionScope.parse(permissionScope));
            }
        }

        private static JwtAccessToken extractTokenFromAuthHeader(ContainerRequestContext requestContext) {
            String authHeader = requestContext.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
            // The scheme match ignores case, so "bearer xyz" is accepted; a missing header or
            // another scheme such as Basic is rejected as unauthenticated.
            if (authHeader == null || !authHeader.regionMatches(true, 0, "Bearer ", 0, "Bearer ".length())) {
                throw new UnauthorizedException("Authentication is required");
            }
            // Everything after the seven-character prefix is taken as the token, e.g. "Bearer abc"
            // yields "abc"; any extra leading spaces stay part of it.
            String tokenValue = authHeader.substring("Bearer ".length());
            return JwtAccessTokenImpl.parseTokenValue(tokenValue);
        }
    }
}
