/*
 * Authenticates every request and logs the principal out once the response is built. The request
 * side collects the Authorization header, an origin username header and a resolved client address.
 * It also looks up per-method settings derived from the endpoint's annotations, then hands
 * everything to AuthenticationService.processAuthSymbol, which logs a principal in. When a header
 * was sent, it records the principal's name as a request property. The response side logs that
 * principal out, ending the login the request side started.
 */
package org.jalrenor.access.server.rest.filter;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.glassfish.jersey.server.model.AnnotatedMethod;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Priority(AuthenticationFilter.PRIORITY)
@Component
public class AuthenticationFilter implements ContainerRequestFilter, ContainerResponseFilter {

    /**
     * This is the lowest priority among the package's filters, so it runs first and the
     * authorization and scope filters see a logged-in principal.
     */
    static final int PRIORITY = 1000;

    private final AuthenticationService authenticationService;
    /**
     * Annotation lookups happen once per resource method; the cache has no size or expiry limit,
     * so its entries live as long as the filter.
     */
    private final LoadingCache<Method, EndpointAuthContext> authContextCache;

    /**
     * Jersey injects request-scoped proxies into these fields, so one shared filter instance reads
     * the current request's data.
     */
    @Context
    private HttpRequestContext httpRequestContext;

    @Context
    private ResourceInfo resourceInfo;

    @Autowired
    public AuthenticationFilter(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
        this.authContextCache = CacheBuilder.newBuilder().build(CacheLoader.from(this::buildAuthContext));
    }

    @Override
    public void filter(ContainerRequestContext request) {
        String authHeader = request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION);
        String originatedUsername = request.getHeaderString("X-Origin-Username");
        String originatedUserAddress = getUserAddress(request);
        // Flags such as basic-auth support, expiry grace and server bypass come from the matched
        // method's annotations.
        EndpointAuthContext authContext = getAuthContextCache();
        authenticationService.processAuthSymbol(authHeader, originatedUsername, originatedUserAddress, authContext);

        // The username property is set only when an Authorization header was sent, and even then
        // an existing value is kept if authorization is skipped; otherwise it is overwritten.
        if (StringUtils.isNotBlank(authHeader) && (!authContext.skipAuthorization() || !Objects.nonNull(request.getProperty(AuthenticationService.REQUEST_PROP_USERNAME)))) {
            request.setProperty(AuthenticationService.REQUEST_PROP_USERNAME, authenticationService.getLoggedInPrincipal().getName());
        }
    }

    /**
     * Attempts to resolve the user address in the following order:
     * - the X-Origin-User-Address header
     * - the X-Forwarded-For header
     * - {@link HttpRequestContext#getRemoteAddress()}
     */
    private String getUserAddress(ContainerRequestContext request) {
        String userAddress = request.getHeaderString("X-Origin-User-Address");
        if (Strings.isNotBlank(userAddress)) {
            return userAddress;
        }
        // The header value is returned as is, so a comma-separated proxy chain is passed on whole.
        userAddress = request.getHeaderString("X-Forwarded-For");
        if (Strings.isNotBlank(userAddress)) {
            return userAddress;
        }
        return httpRequestContext.getRemoteAddress();
    }

    private EndpointAuthContext getAuthContextCache() {
        try {
            return authContextCache.get(resourceInfo.getResourceMethod());
        } catch (ExecutionException e) {
            log.warn("Could not load auth context cache", e);
            return buildAuthContext(resourceInfo.getResourceMethod());
        }
    }

    private EndpointAuthContext buildAuthContext(Method resourceMethod) {
        EndpointAuthContext.EndpointAuthContextBuilder builder = EndpointAuthContext.builder();
        AnnotatedMethod am = new AnnotatedMethod(resourceMethod);
        // Basic auth is supported only with this annotation; its configuration keys are collected
        // into a set, which drops duplicates.
        if (am.isAnnotationPresent(AllowBasicAuth.class)) {
            builder.basicSupported(true);
            AllowBasicAuth allowBasicAuth = am.getAnnotation(AllowBasicAuth.class);
            builder.basicConfigurationKeys(Arrays.stream(allowBasicAuth.configurationKeys()).collect(Collectors.toSet()));
        }
        // Each remaining flag records only whether the matching annotation sits on the method
        // itself; class-level annotations are not read here.
        builder.allowExpiredTokenGrace(am.isAnnotationPresent(AllowBearerExpiryGrace.class));
        builder.skipAudienceValidation(am.isAnnotationPresent(AllowSkipAudienceForMe.class));
        builder.skipAuthorization(am.isAnnotationPresent(SkipAuthorization.class));
        builder.allowServerAuthenticationBypass(am.isAnnotationPresent(AllowServerAuthenticationBypass.class));
        return builder.build();
    }

    @Override
    public void filter(ContainerRequestContext request, ContainerResponseContext response) {
        // Runs after the resource for every response, logging the principal before clearing it.
        log.debug("Logging out current principal: {}", authenticationService.getLoggedInPrincipal());
        authenticationService.logout();
    }
}
