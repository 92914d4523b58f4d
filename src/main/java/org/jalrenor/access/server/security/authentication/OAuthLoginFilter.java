package org.jalrenor.access.server.security.authentication;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.auth.oauth.OAuthLoginService;
import org.springframework.stereotype.Component;

/**
 * The authentication step of an OAuth login: when an OAuth provider sends the user back to
 * {@code GET /ui/oauth/providers/login} with a code (and the provider's name as the state), logs
 * in the provider's user, right after the request's own authentication and before the resource
 * reads the user from the security context.
 */
@Priority(OAuthLoginFilter.PRIORITY)
@Component
public class OAuthLoginFilter implements ContainerRequestFilter {

    /**
     * After the authentication filter (1000), before the authorization filters.
     */
    static final int PRIORITY = 1100;
    static final String LOGIN_PATH = "ui/oauth/providers/login";

    private final OAuthLoginService oauthLoginService;

    @Context
    private HttpRequestContext httpRequestContext;

    public OAuthLoginFilter(OAuthLoginService oauthLoginService) {
        this.oauthLoginService = oauthLoginService;
    }

    @Override
    public void filter(ContainerRequestContext request) {
        if (!"GET".equals(request.getMethod()) || !LOGIN_PATH.equals(StringUtils.strip(request.getUriInfo().getPath(), "/"))) {
            return;
        }
        MultivaluedMap<String, String> query = request.getUriInfo().getQueryParameters();
        if (StringUtils.isNotBlank(query.getFirst("error"))) {
            throw new UnauthorizedException("OAuth login failed: " + query.getFirst("error"));
        }
        if (StringUtils.isNotBlank(query.getFirst("code"))) {
            oauthLoginService.login(query.getFirst("state"), query.getFirst("code"), httpRequestContext.getRemoteAddress());
        }
    }
}
