/*
 * Turns a request's Authorization header into a principal kept in Spring Security's thread-bound
 * context, and answers questions about that principal later. processAuthSymbol first clears the
 * thread's login, then picks Basic, Bearer or AWS-STS by a case-insensitive prefix: Basic checks a
 * username with a password or API key through authenticate, Bearer reads a signed or reference
 * token through readToken, and AWS-STS hands a presigned URL to the AWS service. Each path ends in
 * login. getLoggedInPrincipal, additionalGroups and userPermissionsApply then read that same
 * context, so they see whatever the thread's last processAuthSymbol, login or logout left there.
 * verifyToken reuses readToken's checks but does not touch the context.
 */
package org.jalrenor.access.server.service.auth;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.token.TokenVerifyResult;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.security.authentication.SecurityContextUtils;
import org.jalrenor.access.server.security.encoder.HashEncoderService;
import org.jalrenor.access.server.service.auth.exception.AwsInternalAuthenticationException;
import org.jalrenor.access.server.service.auth.exception.AwsServiceException;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.auth.ldap.LdapLoginService;
import org.jalrenor.access.server.service.auth.model.EndpointAuthContext;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.auth.multifactor.MultiFactorAuthenticationService;
import org.jalrenor.access.server.service.cloud.aws.AwsService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.TokenSigner;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.exception.TokenParseException;
import org.jalrenor.common.ClockUtils;
import org.jalrenor.security.crypto.EncodingType;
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
    /**
     * A service token carrying this scope may act for the user named by originUsername in
     * authenticateBearer.
     */
    public static final String ADMIN_SCOPE = "applied-permissions/admin";
    /**
     * The custom-data key of a user's API key.
     */
    public static final String API_KEY = "apiKey";
    /**
     * The trailing space is part of each prefix, so a bare "Basic" with nothing after it matches
     * no scheme and is rejected as unsupported.
     */
    private static final String BASIC = "Basic ";
    private static final String BEARER = "Bearer ";
    /**
     * Followed by a URL presigned for the AWS STS action GetCallerIdentity.
     */
    private static final String AWS_STS = "AWS-STS ";
    /**
     * additionalGroups reads a comma-separated group list from the rest of any scope that starts
     * with this.
     */
    public static final String GROUPS_SCOPE_PREFIX = "applied-permissions/groups:";

    private final UsersService usersService;
    private final HashEncoderService hashEncoderService;
    private final TokenSigner tokenSigner;
    private final TokenStore tokenStore;
    private final InternalAccessHome home;
    private final AccessInternalConfigurationService configurationService;
    private final MultiFactorAuthenticationService mfaService;
    private final UserLoginService userLoginService;
    private final SecurityContextUtils securityContextUtils;
    private final CrowdService crowdService;
    private final LdapLoginService ldapLoginService;
    private final AwsService awsService;

    public AuthenticationService(UsersService usersService, HashEncoderService hashEncoderService, TokenSigner tokenSigner,
                                 TokenStore tokenStore, InternalAccessHome home, AccessInternalConfigurationService configurationService,
                                 MultiFactorAuthenticationService mfaService, UserLoginService userLoginService,
                                 SecurityContextUtils securityContextUtils, CrowdService crowdService,
                                 LdapLoginService ldapLoginService, AwsService awsService) {
        this.awsService = awsService;
        this.crowdService = crowdService;
        this.ldapLoginService = ldapLoginService;
        this.mfaService = mfaService;
        this.userLoginService = userLoginService;
        this.securityContextUtils = securityContextUtils;
        this.usersService = usersService;
        this.hashEncoderService = hashEncoderService;
        this.tokenSigner = tokenSigner;
        this.tokenStore = tokenStore;
        this.home = home;
        this.configurationService = configurationService;
    }

    public void processAuthSymbol(String authHeader, String originUsername, String originUserAddress, EndpointAuthContext authContext) {
        // Clearing first means a blank header, or one that throws below, never leaves an earlier
        // principal of this thread in place.
        logout();
        if (StringUtils.isBlank(authHeader)) {
            return;
        }
        if (StringUtils.startsWithIgnoreCase(authHeader, BASIC)) {
            // The credentials are what follows the prefix, trimmed: "basic  dXNlcjpwYXNz" yields
            // "dXNlcjpwYXNz".
            login(authenticateBasic(authHeader.substring(BASIC.length()).trim(), authContext));
        } else if (StringUtils.startsWithIgnoreCase(authHeader, BEARER)) {
            login(authenticateBearer(authHeader.substring(BEARER.length()).trim(), originUsername, originUserAddress, authContext));
        } else if (StringUtils.startsWithIgnoreCase(authHeader, AWS_STS)) {
            login(authenticateAws(authHeader.substring(AWS_STS.length()).trim()));
        } else {
            // Any other scheme, such as "Digest ...", is refused instead of being treated as
            // anonymous.
            throw new UnauthorizedException("Unsupported authorization type");
        }
    }

    /**
     * The user of the AWS role that presigned the request, as the AWS STS answers it.
     */
    private Principal authenticateAws(String presignedUrl) {
        try {
            return awsService.authenticate(presignedUrl);
        } catch (AwsServiceException | AwsInternalAuthenticationException e) {
            // The AWS error text is only logged at debug; the caller sees the same generic message
            // for either failure.
            log.debug("AWS authentication failed: {}", e.getMessage());
            throw new UnauthorizedException("Aws request has failed");
        }
    }

    private UserPrincipal authenticateBasic(String credentials, EndpointAuthContext authContext) {
        // A null key list puts no configuration limit on Basic; otherwise every key must be
        // enabled in the current configuration, and an empty list passes.
        boolean allowedByConfiguration = authContext.basicConfigurationKeys() == null || authContext.basicConfigurationKeys().stream()
                .allMatch(key -> key.isEnabled(configurationService.getConfiguration()));
        if (!authContext.basicSupported() || !allowedByConfiguration) {
            throw new UnauthorizedException("Basic authentication is not supported for this request");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(credentials), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, reported as bad
            // credentials.
            throw new UnauthorizedException("Bad credentials");
        }
        int separator = decoded.indexOf(':');
        // -1 (no colon) and 0 (empty username) are rejected. The split is at the first colon, so
        // "alice:p:w" gives user "alice" and password "p:w", and an empty password passes this
        // step.
        if (separator <= 0) {
            throw new UnauthorizedException("Bad credentials");
        }
        // Basic requests give no remote address, MFA code or realm, and isLogin is false, so they
        // do not record a last login; authenticate returns only a UserPrincipal, so the cast
        // holds.
        return (UserPrincipal) authenticate(decoded.substring(0, separator), decoded.substring(separator + 1), null, null, null, false);
    }

    private TokenPrincipal authenticateBearer(String tokenValue, String originUsername, String originUserAddress,
                                              EndpointAuthContext authContext) {
        // The endpoint's grace flag decides whether readToken accepts an expired token.
        JwtAccessTokenImpl accessToken = readToken(tokenValue, authContext.allowExpiredTokenGrace());
        // This runs only after readToken has accepted the token, passing its id and the current
        // time in epoch milliseconds.
        tokenStore.touch(accessToken.getTokenId(), ClockUtils.epochMillis());
        Set<String> scopes = new HashSet<>(accessToken.getScope());
        TokenPrincipal service = new TokenPrincipal(accessToken, null, originUserAddress, scopes);
        // All three are required; otherwise originUsername is ignored and the principal is the
        // token's own subject.
        boolean impersonating = StringUtils.isNotBlank(originUsername) && service.isServiceToken() && scopes.contains(ADMIN_SCOPE);
        TokenPrincipal principal = impersonating ? new TokenPrincipal(accessToken, originUsername, originUserAddress, scopes) : service;
        // The audience is checked on the final principal, the impersonating one included, unless
        // the endpoint skips it.
        if (!authContext.skipAudienceValidation() && !isAudienceValid(principal)) {
            throw new UnauthorizedException("Invalid token, audience");
        }
        return principal;
    }

    /**
     * The access token of an access or reference token value that this server signed and has not
     * revoked.
     *
     * @throws UnauthorizedException with the reason otherwise
     */
    private JwtAccessTokenImpl readToken(String tokenValue, boolean allowExpired) {
        String value = tokenValue;
        // A JWT has exactly two dots; any other value, such as "abc", is looked up as a reference
        // token, and an unknown reference is rejected.
        if (StringUtils.countMatches(tokenValue, '.') != 2) {
            value = tokenStore.findByReferenceToken(tokenValue).map(Token::getAccessToken)
                    .orElseThrow(() -> new UnauthorizedException("Bad credentials"));
        }
        JwtAccessTokenImpl accessToken;
        try {
            accessToken = JwtAccessTokenImpl.parseTokenValue(value);
        } catch (TokenParseException e) {
            throw new UnauthorizedException("Bad credentials");
        }
        // The signature is checked before expiry and revocation, so a forged token always reports
        // bad credentials.
        if (!tokenSigner.verify(accessToken.getSignedJwt())) {
            throw new UnauthorizedException("Bad credentials");
        }
        // Checked before revocation, so an expired token that was also revoked reports "Token
        // expired" unless the grace flag is set.
        if (accessToken.isExpired() && !allowExpired) {
            throw new UnauthorizedException("Token expired");
        }
        // A token whose id the store no longer finds is rejected even when it is signed and
        // unexpired.
        if (tokenStore.findById(accessToken.getTokenId()).isEmpty()) {
            throw new UnauthorizedException("Token revoked");
        }
        return accessToken;
    }

    /**
     * True unless the principal is a token whose audience does not name this server.
     */
    public boolean isAudienceValid(Principal principal) {
        // Users and AWS principals pass; a token must name this server's service id in its
        // audience.
        return !(principal instanceof TokenPrincipal tokenPrincipal)
                || isAudienceOf(tokenPrincipal.getAccessToken().getAudience(), ServiceId.fromFormattedName(home.getServiceId()));
    }

    private static boolean isAudienceOf(List<String> audience, ServiceId serviceId) {
        // A null audience fails, and an entry that does not parse as a service id is skipped
        // rather than failing the whole check.
        return audience != null && audience.stream().anyMatch(entry -> {
            try {
                return ServiceId.fromFormattedName(entry).matches(serviceId);
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    /**
     * Checks a user's password (or API key, unless API-key authentication is disabled). Users of
     * realm LDAP are checked against the directories of the LDAP settings, and an unknown user whom
     * a directory accepts is created there when its setting allows it.
     *
     * @param mfaCode when given, the user's current one-time code
     * @param realm   when given, the realm the user must belong to
     * @param isLogin record the login as the user's last
     * @throws UnauthorizedException for wrong credentials
     */
    public Principal authenticate(String username, String password, String remoteAddress, String mfaCode, Realm realm, boolean isLogin) {
        // A stored user is used first; only when none exists, and the realm is unset or LDAP, may
        // the LDAP service create one. The realm and credential filters then apply, and every
        // failure gives the same message, so callers cannot tell an unknown user from a wrong
        // password.
        User user = usersService.findOptionalUser(username)
                .or(() -> realm == null || realm == Realm.LDAP ? ldapLoginService.createUserOnLogin(username, password) : Optional.empty())
                .filter(found -> realm == null || realm == found.getRealm())
                .filter(found -> matchesPassword(found, password))
                .orElseThrow(() -> new UnauthorizedException("Bad credentials"));
        // Checked only after the credentials match, and reported with a distinct exception.
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new UserDisabledException("User " + user.getUsername() + " is disabled");
        }
        // A one-time code is checked only when one is given; without it no second factor is asked
        // for here.
        if (mfaCode != null) {
            mfaService.verifyUser(null, user.getUsername(), mfaCode);
        }
        if (isLogin) {
            usersService.updateLastLogin(user.getUsername(), ClockUtils.epochMillis(), remoteAddress);
        }
        // The user is read again after the last-login update, so the principal holds the stored
        // state.
        return new UserPrincipal(usersService.findByUsername(user.getUsername()));
    }

    private boolean matchesPassword(User user, String password) {
        // A value the API-key encoding type recognizes is never tried as a password, against Crowd
        // or against LDAP; it must equal the stored key exactly.
        if (EncodingType.ARTIFACTORY_API_KEY.isEncodedByMe(password)) {
            if (userLoginService.getDisableApiKeyAuthentication()) {
                return false;
            }
            CustomDatum apiKey = user.getCustomData() == null ? null : user.getCustomData().get(API_KEY);
            return apiKey != null && password.equals(apiKey.getValue());
        }
        // A Crowd user is checked locally by hash when Crowd is not enabled.
        if (user.getRealm() == Realm.CROWD && crowdService.isEnabled()) {
            return crowdService.authenticate(user.getUsername(), password);
        }
        if (user.getRealm() == Realm.LDAP) {
            return ldapLoginService.authenticate(user, password);
        }
        // Local users, and Crowd users while Crowd is off, match by hash against the stored
        // password.
        return hashEncoderService.matches(password, user.getPassword());
    }

    /**
     * Checks a token value as a request's Bearer token would be checked, whatever its audience.
     */
    public TokenVerifyResult verifyToken(String tokenValue) {
        // A null audience skips the audience check.
        return verifyToken(tokenValue, null);
    }

    /**
     * Checks a token value as a request's Bearer token would be checked, and, when an audience is
     * given, that the token is meant for it.
     */
    public TokenVerifyResult verifyToken(String tokenValue, ServiceId audience) {
        try {
            // Null becomes "", which has no dots, fails the reference lookup and reports bad
            // credentials; expired tokens never get grace here.
            JwtAccessTokenImpl accessToken = readToken(StringUtils.trimToEmpty(tokenValue), false);
            if (audience != null && !isAudienceOf(accessToken.getAudience(), audience)) {
                // The parsed token is still returned, with the result marked invalid.
                return new TokenVerifyResult(accessToken, false, "Token audience does not include " + audience.getFormattedName());
            }
            return new TokenVerifyResult(accessToken, true, null);
        } catch (UnauthorizedException e) {
            // Every rejection from readToken becomes an invalid result carrying its message
            // instead of an exception.
            return new TokenVerifyResult(null, false, e.getMessage());
        }
    }

    public Principal getLoggedInPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Null when the thread has no authentication, as after logout or a blank header.
        return authentication == null ? null : (Principal) authentication.getPrincipal();
    }

    /**
     * Keeps the principal, with its user ({@link SecurityContextUtils#getLoggedInUser()}) as the
     * details.
     */
    public void login(Principal principal) {
        // Marked authenticated with no credentials and no authorities; the principal alone carries
        // the identity.
        UsernamePasswordAuthenticationToken authentication = UsernamePasswordAuthenticationToken.authenticated(principal, null, List.of());
        // The logged-in user built from the principal is stored as the details, where
        // SecurityContextUtils reads it back.
        authentication.setDetails(securityContextUtils.toLoginUser(principal));
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    /**
     * The groups that the logged-in token gives its user besides the stored ones: those its scope
     * names ({@code applied-permissions/groups:a,"b c"}); none for another principal.
     */
    public Set<String> additionalGroups() {
        // Users and AWS principals get no extra groups.
        if (!(getLoggedInPrincipal() instanceof TokenPrincipal token)) {
            return Set.of();
        }
        // For the scope applied-permissions/groups:a,"b c" the split gives a and "b c", and
        // stripping the quotes yields a and b c; blank names are dropped, and duplicates collapse
        // in the set.
        return token.getEffectiveScopes().stream()
                .filter(scope -> scope.startsWith(GROUPS_SCOPE_PREFIX))
                .flatMap(scope -> Arrays.stream(scope.substring(GROUPS_SCOPE_PREFIX.length()).split(",")))
                .map(group -> StringUtils.strip(group.trim(), "\""))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }

    /**
     * Whether the logged-in principal acts with a user's own permissions: a user logged in with a
     * password, a service token acting for a user, or a user token with the user scope.
     */
    public boolean userPermissionsApply() {
        Principal principal = getLoggedInPrincipal();
        if (principal instanceof UserPrincipal) {
            return true;
        }
        // A service token counts only while acting for a user, a user token only with the user
        // scope; AWS principals and anonymous calls get false.
        return principal instanceof TokenPrincipal token && (token.isServiceToken() ? token.isImpersonating()
                : token.getEffectiveScopes().contains(TokenServiceImpl.USER_SCOPE));
    }

    public void logout() {
        // This removes the whole context of the current thread, so getLoggedInPrincipal returns
        // null until the next login.
        SecurityContextHolder.clearContext();
    }
}
