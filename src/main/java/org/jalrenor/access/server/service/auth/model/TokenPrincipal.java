package org.jalrenor.access.server.service.auth.model;

import java.util.Set;

import lombok.Getter;

import org.jalrenor.access.token.JwtAccessToken;

/**
 * A principal authenticated by an access token. A user token's subject is
 * {@code <service id>/users/<name>}; a service token's subject is the service id. A service token
 * with an origin username acts for that user.
 */
@Getter
public class TokenPrincipal implements AccessPrincipal {

    public static final String USERS_SEPARATOR = "/users/";

    private final JwtAccessToken accessToken;
    private final OriginUserInfo originUserInfo;
    private final Set<String> effectiveScopes;

    public TokenPrincipal(JwtAccessToken accessToken, String originUsername, String originUserIpAddress, Set<String> effectiveScopes) {
        this.accessToken = accessToken;
        this.originUserInfo = new OriginUserInfo(originUsername, originUserIpAddress);
        this.effectiveScopes = Set.copyOf(effectiveScopes);
    }

    public boolean isServiceToken() {
        return !accessToken.getSubject().contains(USERS_SEPARATOR);
    }

    /**
     * A service token that acts for a user.
     */
    public boolean isImpersonating() {
        return isServiceToken() && originUserInfo.getOriginUsername() != null;
    }

    @Override
    public String getName() {
        if (isImpersonating()) {
            return originUserInfo.getOriginUsername();
        }
        return usernameOf(accessToken.getSubject());
    }

    /**
     * The user's name in a user token's subject, or the whole subject of a service token.
     */
    public static String usernameOf(String subject) {
        int users = subject.indexOf(USERS_SEPARATOR);
        return users < 0 ? subject : subject.substring(users + USERS_SEPARATOR.length());
    }

    @Override
    public String getFormattedName() {
        return accessToken.getSubject();
    }

    @Override
    public String toString() {
        return "TokenPrincipal[" + getFormattedName() + (isImpersonating() ? " as " + getName() : "") + "]";
    }
}
