package org.jalrenor.access.server.service.auth;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.token.TokenSigner;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.startup.InternalAccessHome;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.exception.TokenParseException;
import org.jalrenor.common.ClockUtils;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Authenticates each request from its Authorization header and keeps the principal for the
 * request's thread, in Spring Security's context. No header leaves the request anonymous.
 */
@Slf4j
@Service
public class AuthenticationService {

    public static final String REQUEST_PROP_USERNAME = "access.username";
    public static final String ADMIN_SCOPE = "applied-permissions/admin";
    private static final String BASIC = "Basic ";
    private static final String BEARER = "Bearer ";

    private final UsersService usersService;
    private final HashEncoderService hashEncoderService;
    private final TokenSigner tokenSigner;
    private final TokenStore tokenStore;
    private final InternalAccessHome home;
    private final Environment environment;

    public AuthenticationService(UsersService usersService, HashEncoderService hashEncoderService, TokenSigner tokenSigner,
                                 TokenStore tokenStore, InternalAccessHome home, Environment environment) {
        this.usersService = usersService;
        this.hashEncoderService = hashEncoderService;
        this.tokenSigner = tokenSigner;
        this.tokenStore = tokenStore;
        this.home = home;
        this.environment = environment;
    }

    public void processAuthSymbol(String authHeader, String originUsername, String originUserAddress, EndpointAuthContext authContext) {
        logout();
        if (StringUtils.isBlank(authHeader)) {
            return;
        }
        if (StringUtils.startsWithIgnoreCase(authHeader, BASIC)) {
            login(authenticateBasic(authHeader.substring(BASIC.length()).trim(), authContext));
        } else if (StringUtils.startsWithIgnoreCase(authHeader, BEARER)) {
            login(authenticateBearer(authHeader.substring(BEARER.length()).trim(), originUsername, originUserAddress, authContext));
        } else {
            throw new UnauthorizedException("Unsupported authorization type");
        }
    }

    private UserPrincipal authenticateBasic(String credentials, EndpointAuthContext authContext) {
        boolean allowedByConfiguration = authContext.basicConfigurationKeys() == null || authContext.basicConfigurationKeys().stream()
                .allMatch(key -> environment.getProperty(key.propertyName(), Boolean.class, true));
        if (!authContext.basicSupported() || !allowedByConfiguration) {
            throw new UnauthorizedException("Basic authentication is not supported for this request");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new UnauthorizedException("Bad credentials");
        }
        int separator = decoded.indexOf(':');
        if (separator <= 0) {
            throw new UnauthorizedException("Bad credentials");
        }
        Optional<User> user = usersService.findOptionalUser(decoded.substring(0, separator));
        if (user.isEmpty() || !hashEncoderService.matches(decoded.substring(separator + 1), user.get().getPassword())) {
            throw new UnauthorizedException("Bad credentials");
        }
        return new UserPrincipal(user.get());
    }

    private TokenPrincipal authenticateBearer(String tokenValue, String originUsername, String originUserAddress,
                                              EndpointAuthContext authContext) {
        JwtAccessTokenImpl accessToken = parseReferenceOrAccessToken(tokenValue);
        if (!tokenSigner.verify(accessToken.getSignedJwt())) {
            throw new UnauthorizedException("Bad credentials");
        }
        if (accessToken.isExpired() && !authContext.allowExpiredTokenGrace()) {
            throw new UnauthorizedException("Token expired");
        }
        if (tokenStore.findById(accessToken.getTokenId()).isEmpty()) {
            throw new UnauthorizedException("Token revoked");
        }
        tokenStore.touch(accessToken.getTokenId(), ClockUtils.epochMillis());
        Set<String> scopes = new HashSet<>(accessToken.getScope());
        TokenPrincipal service = new TokenPrincipal(accessToken, null, originUserAddress, scopes);
        boolean impersonating = StringUtils.isNotBlank(originUsername) && service.isServiceToken() && scopes.contains(ADMIN_SCOPE);
        TokenPrincipal principal = impersonating ? new TokenPrincipal(accessToken, originUsername, originUserAddress, scopes) : service;
        if (!authContext.skipAudienceValidation() && !isAudienceValid(principal)) {
            throw new UnauthorizedException("Invalid token, audience");
        }
        return principal;
    }

    /**
     * A value without the three parts of a JWT is looked up as a reference token.
     */
    private JwtAccessTokenImpl parseReferenceOrAccessToken(String tokenValue) {
        String value = tokenValue;
        if (StringUtils.countMatches(tokenValue, '.') != 2) {
            value = tokenStore.findByReferenceToken(tokenValue).map(Token::getAccessToken)
                    .orElseThrow(() -> new UnauthorizedException("Bad credentials"));
        }
        try {
            return JwtAccessTokenImpl.parseTokenValue(value);
        } catch (TokenParseException e) {
            throw new UnauthorizedException("Bad credentials");
        }
    }

    /**
     * True unless the principal is a token whose audience does not name this server. An audience
     * entry is {@code <type>@<id>}, where either part may be {@code *}.
     */
    public boolean isAudienceValid(Principal principal) {
        if (!(principal instanceof TokenPrincipal tokenPrincipal)) {
            return true;
        }
        List<String> audience = tokenPrincipal.getAccessToken().getAudience();
        String[] serviceId = home.getServiceId().split("@", 2);
        return audience != null && audience.stream().map(entry -> entry.split("@", 2)).anyMatch(entry -> entry.length == 2
                && ("*".equals(entry[0]) || entry[0].equals(serviceId[0])) && ("*".equals(entry[1]) || entry[1].equals(serviceId[1])));
    }

    public Principal getLoggedInPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null ? null : (Principal) authentication.getPrincipal();
    }

    public void login(Principal principal) {
        SecurityContextHolder.getContext().setAuthentication(UsernamePasswordAuthenticationToken.authenticated(principal, null, List.of()));
    }

    public void logout() {
        SecurityContextHolder.clearContext();
    }
}
