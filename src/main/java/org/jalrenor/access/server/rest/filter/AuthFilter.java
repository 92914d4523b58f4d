/*
 * Authenticates each JAX-RS request and clears that login once the response is produced. The
 * request filter passes the Authorization header and the X-Origin-Username and
 * X-Origin-User-Address headers to AuthenticationService. With them it passes per-endpoint rules
 * read from the matched resource method's annotations. Those rules are built once per method and
 * cached. When an Authorization header is present, the logged-in principal's name is stored as a
 * request property. The response filter then logs out, so the two filters must run as a pair on
 * the same request. Among JAX-RS request filters, lower priority values run earlier.
 */
package org.jalrenor.access.server.rest.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jetbrains.annotations.Nullable;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Priority(AuthFilter.PRIORITY)
@Slf4j
@Component
public class AuthFilter implements ContainerRequestFilter, ContainerResponseFilter {
    static final int PRIORITY = 1000;

    private final AuthenticationService authenticationService;

    /**
     * The cache has no size limit or expiry, so it holds one entry per resource method ever
     * called.
     */
    private final LoadingCache<Method, EndpointAuthContext> authContext;

    @Context
    private HttpRequestContext httpRequestContext;
    @Context
    private ResourceInfo resourceInfo;

    @Autowired
    public AuthFilter(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
        // The loader simply calls buildAuthContext, so each method's annotations are read only on
        // its first request.
        this.authContext = CacheBuilder.newBuilder().build(CacheLoader.from(this::buildAuthContext));
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String authHeader = request.getHeaders().getFirst("Authorization");
        String originatedUsername = request.getHeaderString("X-Origin-Username");
        String originatedUserAddress = request.getHeaderString("X-Origin-User-Address");
        // This runs even when all three headers are absent; how a missing header is treated is
        // left to the service.
        authenticationService.processAuthSymbol(authHeader, originatedUsername, originatedUserAddress, getAuthContext());

        // The username property is set only for a non-blank Authorization header. That relies on
        // processAuthSymbol having logged a principal in by this point.
        if (StringUtils.isNotBlank(authHeader)) {
            request.setProperty(AuthenticationService.REQUEST_PROP_USERNAME, authenticationService.getLoggedInPrincipal().getName());
        }
    }

    @Nullable
    private EndpointAuthContext getAuthContext() {
        try {
            return authContext.get(resourceInfo.getResourceMethod());
        } catch (ExecutionException e) {
            log.warn("Could not load auth context cache", e);
            return buildAuthContext(resourceInfo.getResourceMethod());
        }
    }

    private EndpointAuthContext buildAuthContext(Method resourceMethod) {
        EndpointAuthContext.EndpointAuthContextBuilder builder = EndpointAuthContext.builder();
        AnnotatedMethod am = new AnnotatedMethod(resourceMethod);
        if (am.isAnnotationPresent(AllowBasicAuth.class)) {
            builder.basicSupported(true);
            AllowBasicAuth allowBasicAuth = am.getAnnotation(AllowBasicAuth.class);
            builder.basicOnly(allowBasicAuth.only());
            builder.basicConfigurationKeys(Arrays.stream(allowBasicAuth.configurationKeys()).collect(Collectors.toSet()));
        }
        builder.allowExpiredTokenGrace(am.isAnnotationPresent(AllowBearerExpiryGrace.class));
        return builder.build();
    }

    /**
     * Logs out the principal set while filtering the request, once the response is produced.
     */
    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        // The principal is logged before logout because after logout it is no longer available to
        // print.
        log.debug("Logging out current principal: {}", authenticationService.getLoggedInPrincipal());
        authenticationService.logout();
    }
}
