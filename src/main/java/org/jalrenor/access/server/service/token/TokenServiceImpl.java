/*
 * Issues, refreshes, lists and revokes access tokens held in the token store. Creating or
 * refreshing first builds a TokenSpec: createSpec for users, serviceSpec for client credentials
 * and refreshSpec for refresh tokens. createToken then signs that spec through TokenSigner into a
 * JWT and saves it as a Token record, and toResponse turns it into the reply. A refresh removes
 * the old token before the new one is made. Searches and the per-owner, per-subject and per-user
 * lists load every stored token and filter in memory, using the logged-in principal to decide
 * which tokens the caller owns or, as an admin, may see.
 */
package org.jalrenor.access.server.service.token;

import com.nimbusds.jwt.JWTClaimsSet;

import java.security.Principal;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenPayload;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.token.exception.TokenParseException;
import org.jalrenor.access.token.exception.TokenScopeException;
import org.jalrenor.access.util.TokenRevocationUtils;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TokenServiceImpl implements TokenService {

    /**
     * This is the scope given to user tokens asked for without a scope and to identity tokens;
     * assertAllowedScope also accepts it.
     */
    public static final String USER_SCOPE = "applied-permissions/user";
    /**
     * This audience is used when the spec gives none or an empty list; it is stored space-joined
     * in the payload like any other.
     */
    private static final List<String> ANY_AUDIENCE = List.of("*@*");

    private final TokenSigner tokenSigner;
    private final TokenStore tokenStore;
    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;
    private final UsersService usersService;
    private final InternalAccessHome home;
    private final AccessInternalConfigurationService configurationService;
    /**
     * This is the one source of refresh and reference token values, shared by all calls on this
     * service.
     */
    private final SecureRandom random = new SecureRandom();

    public TokenServiceImpl(TokenSigner tokenSigner, TokenStore tokenStore, AuthenticationService authenticationService,
                            AuthorizationService authorizationService, UsersService usersService, InternalAccessHome home,
                            AccessInternalConfigurationService configurationService) {
        this.tokenSigner = tokenSigner;
        this.tokenStore = tokenStore;
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
        this.usersService = usersService;
        this.home = home;
        this.configurationService = configurationService;
    }

    /**
     * True when the principal authenticated with an access token that has expired (let through by
     * the expiry grace).
     */
    public static boolean usingExpiredToken(Principal principal) {
        return principal instanceof TokenPrincipal tokenPrincipal && tokenPrincipal.getAccessToken().isExpired();
    }

    @Override
    public CreatedSignedToken createToken(TokenSpec spec) {
        // One timestamp serves as both the JWT issue time and the stored created time, so the
        // stored expiry matches the claim.
        long now = ClockUtils.epochMillis();
        // expiresIn is in seconds; a null spec value takes the configured default, which is 0 (no
        // expiry) when unset.
        long expiresIn = spec.getExpiresIn() == null ? defaultExpiresIn() : spec.getExpiresIn();
        List<String> audience = spec.getAudience() == null || spec.getAudience().isEmpty() ? ANY_AUDIENCE : spec.getAudience();
        // The random jti becomes the stored token's id, so revocation by value can find the record
        // by parsing the JWT.
        JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder()
                .jwtID(UUID.randomUUID().toString())
                .subject(spec.getSubject())
                .issuer(home.getServiceId())
                .audience(audience)
                .issueTime(new Date(now))
                .claim("scp", String.join(" ", spec.getScope()));
        // A lifetime of 0 or less leaves the claim out and the token never expires. For example,
        // expiresIn 3600 at now=1000 gives an expiry of 3601000 ms.
        if (expiresIn > 0) {
            claims.expirationTime(new Date(now + expiresIn * 1000));
        }
        if (spec.getExtension() != null) {
            claims.claim("ext", spec.getExtension());
        }
        // The signed JWT is serialized and parsed back, so the stored value and the returned token
        // hold the same compact string.
        JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenSigner.sign(claims.build()).serialize());
        // Each value is 64 hex characters from 32 random bytes, or null when the spec does not ask
        // for it.
        String refreshToken = spec.isRefreshable() ? randomValue() : null;
        String referenceToken = spec.isIncludeReferenceToken() ? randomValue() : null;
        tokenStore.save(Token.builder()
                .id(accessToken.getTokenId())
                .subject(spec.getSubject())
                .owner(spec.getOwner() == null ? home.getServiceId() : spec.getOwner())
                .created(now)
                .expirationTime(expiresIn > 0 ? now + expiresIn * 1000 : 0)
                .accessToken(accessToken.getTokenValue())
                .refreshToken(refreshToken)
                .referenceToken(referenceToken)
                .description(spec.getDescription())
                .projectKey(spec.getProjectKey())
                .payload(new TokenPayload(String.join(" ", audience), String.join(" ", spec.getScope()), spec.getExtension()))
                .build());
        return new CreatedSignedToken(accessToken, spec, refreshToken, referenceToken);
    }

    @Override
    public TokenResponseModel createOrRefreshUserToken(TokenRequestEntityModel request) {
        // A refresh_token grant may only refresh the caller's own token. Every other grant goes to
        // createSpec, which accepts only client_credentials.
        TokenSpec spec = GrantType.RefreshToken == request.getGrantType() ? refreshSpec(request, this::isCallerToken) : createSpec(request);
        return toResponse(spec, createToken(spec));
    }

    @Override
    public TokenResponseModel createIdentityToken(String description) {
        // The subject is built from the stored user found by the logged-in principal's name.
        User user = usersService.findByUsername(authenticationService.getLoggedInPrincipal().getName());
        TokenSpec spec = TokenSpec.create()
                .subject(home.getUserSubject(user.getUsername()))
                .scope(List.of(USER_SCOPE))
                .expiresIn(0L)
                .description(description)
                .includeReferenceToken(true);
        return toResponse(spec, createToken(spec));
    }

    @Override
    public TokenResponseModel createOrRefreshToken(TokenRequestEntityModel request, boolean callerTokensOnly) {
        TokenSpec spec = switch (request.getGrantType()) {
            // With callerTokensOnly false any stored refresh token is accepted; with it true, the
            // token's user must be the caller.
            case RefreshToken -> refreshSpec(request, token -> !callerTokensOnly || isCallerToken(token));
            case ClientCredentials -> serviceSpec(request);
            // Other grant types are rejected before any token is read or removed.
            default -> throw new UnsupportedGrantTypeException("Unsupported grant type: " + request.getGrantTypeString());
        };
        return toResponse(spec, createToken(spec));
    }

    /**
     * A token for the request's subject, or the caller's own; without a scope a user's token gets
     * the user scope.
     */
    private TokenSpec serviceSpec(TokenRequestEntityModel request) {
        // The caller's formatted name is the default subject and becomes the stored owner, which
        // getTokensByOwner matches.
        String caller = ((AccessPrincipal) authenticationService.getLoggedInPrincipal()).getFormattedName();
        String subject = StringUtils.defaultIfBlank(request.getUsername(), caller);
        TokenSpec spec = request.toTokenSpec();
        // The user scope is the default only when the request scope is blank and the subject holds
        // the users separator. Otherwise the scope from toTokenSpec is kept and must not be empty.
        List<String> scope = StringUtils.isBlank(request.getScope()) && subject.contains(TokenPrincipal.USERS_SEPARATOR)
                ? List.of(USER_SCOPE) : spec.getScope();
        if (scope.isEmpty()) {
            throw new TokenScopeException("The scope is required");
        }
        return spec
                .subject(subject)
                .owner(caller)
                .scope(scope)
                .description(request.getDescription())
                .projectKey(request.getProjectKey())
                .includeReferenceToken(request.isIncludeReferenceToken());
    }

    private TokenResponseModel toResponse(TokenSpec spec, CreatedSignedToken token) {
        // The lifetime comes from the spec, not the token. A token with an expiry claim reports
        // the spec's seconds, or the configured default when the spec had none; for example, a
        // null expiresIn with a default of 3600 reports 3600.
        return TokenResponseModel.builder()
                .tokenType("Bearer")
                .accessToken(token.getAccessToken().getTokenValue())
                .expiresIn(token.getAccessToken().getExpirationTime() == null ? null : spec.getExpiresIn() == null ? defaultExpiresIn() : spec.getExpiresIn())
                .refreshToken(token.getRefreshToken())
                .referenceToken(token.getReferenceToken())
                .scope(String.join(" ", spec.getScope()))
                .projectKey(spec.getProjectKey())
                .username(TokenPrincipal.usernameOf(spec.getSubject()))
                .description(spec.getDescription())
                .build();
    }

    private TokenSpec createSpec(TokenRequestEntityModel request) {
        // Only client_credentials creates a user token here, because refresh grants are sent to
        // refreshSpec before this point.
        if (request.getGrantType() != GrantType.ClientCredentials) {
            throw new UnsupportedGrantTypeException("Unsupported grant type: " + request.getGrantTypeString());
        }
        String caller = authenticationService.getLoggedInPrincipal().getName();
        String username = StringUtils.defaultIfBlank(request.getUsername(), caller);
        boolean admin = authorizationService.isAdmin();
        // The comparison ignores case, so a caller named Ann may ask for ann without admin rights.
        if (!username.equalsIgnoreCase(caller) && !admin) {
            throw new TokenScopeException("Only an admin can create a token for another user");
        }
        // An unknown user is rejected before any scope is checked.
        User user = usersService.findOptionalUser(username)
                .orElseThrow(() -> new InvalidTokenRequestException("User " + username + " does not exist"));
        TokenSpec spec = request.toTokenSpec();
        // Only a missing scope falls back to the user scope; any scope that is given comes from
        // toTokenSpec and is checked next.
        List<String> scope = request.getScope() == null ? List.of(USER_SCOPE) : spec.getScope();
        // By this point the caller is an admin or the same user, so the admin scope hinges on
        // whether the target user is an admin.
        assertAllowedScope(scope, user.isAdmin() && (admin || username.equalsIgnoreCase(caller)));
        return spec
                .subject(home.getUserSubject(user.getUsername()))
                .scope(scope)
                .description(request.getDescription())
                .projectKey(request.getProjectKey())
                .includeReferenceToken(request.isIncludeReferenceToken());
    }

    /**
     * Each entry must be the user scope, the admin scope or start with the groups prefix. The
     * first unknown or disallowed entry throws, and an empty list passes.
     */
    private static void assertAllowedScope(List<String> scope, boolean admin) {
        for (String entry : scope) {
            boolean known = USER_SCOPE.equals(entry) || AuthenticationService.ADMIN_SCOPE.equals(entry) || entry.startsWith(AuthenticationService.GROUPS_SCOPE_PREFIX);
            if (!known) {
                throw new TokenScopeException("Unknown scope: " + entry);
            }
            if (AuthenticationService.ADMIN_SCOPE.equals(entry) && !admin) {
                throw new TokenScopeException("Only an admin user can have the admin scope");
            }
        }
    }

    /**
     * A refresh replaces the token of the refresh token with a new one of the same spec; the old
     * token is revoked.
     *
     * @param refreshable which tokens the caller may refresh
     */
    private TokenSpec refreshSpec(TokenRequestEntityModel request, Predicate<Token> refreshable) {
        if (StringUtils.isBlank(request.getRefreshToken())) {
            throw new InvalidTokenRequestException("refresh_token is required");
        }
        // A refresh token that exists but fails the predicate gets the same error as an unknown
        // one.
        Token token = tokenStore.findByRefreshToken(request.getRefreshToken())
                .filter(refreshable)
                .orElseThrow(() -> new InvalidTokenRequestException("Invalid refresh token"));
        // The old token is removed before the new one is signed, so each refresh token can be used
        // once.
        tokenStore.remove(token.getId());
        // The lifetime is rebuilt from the stored times: created 1000 and expiry 3601000 give 3600
        // seconds, and a stored 0 keeps the new token without expiry.
        long expiresIn = token.getExpirationTime() == 0 ? 0 : (token.getExpirationTime() - token.getCreated()) / 1000;
        // The new token is always refreshable, and it gets a reference token only when the old one
        // had one.
        return TokenSpec.create()
                .subject(token.getSubject())
                .owner(token.getOwner())
                .scope(List.of(token.getPayload().getScope().split(" ")))
                .audience(List.of(token.getPayload().getAudience().split(" ")))
                .extension(token.getPayload().getExtension())
                .expiresIn(expiresIn)
                .refreshable(true)
                .description(token.getDescription())
                .projectKey(token.getProjectKey())
                .includeReferenceToken(token.getReferenceToken() != null);
    }

    @Override
    public Optional<Token> getUserTokenById(String tokenId) {
        // An unknown id and a token the caller may not see both give an empty result.
        return tokenStore.findById(tokenId).filter(this::isVisibleToCaller);
    }

    @Override
    public void revokeUserTokenById(String tokenId) {
        Token token = getUserTokenById(tokenId).orElseThrow(() -> new TokenNotFoundException("Token not found: " + tokenId));
        tokenStore.remove(token.getId());
    }

    @Override
    public void revokeUserTokenById(String tokenId, boolean callerTokensOnly) {
        // Only tokens with a user subject qualify, whatever callerTokensOnly says.
        Token token = tokenStore.findById(tokenId)
                .filter(TokenServiceImpl::isUserToken)
                .filter(found -> !callerTokensOnly || isCallerToken(found))
                .orElseThrow(() -> new TokenNotFoundException("Token not found: " + tokenId));
        tokenStore.remove(token.getId());
    }

    /**
     * Tokens are ordered by the filter's column, then by issue time; the page ends after limit
     * tokens, or later when the tokens after it have the same order as its last (a cursor could not
     * tell them apart).
     */
    @Override
    public TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter filter) {
        // With no order or no column given, tokens are ordered by issue time.
        ColumnOrder column = filter.getOrderBy() == null || filter.getOrderBy().getOrderByCol() == null
                ? ColumnOrder.ISSUED_AT : filter.getOrderBy().getOrderByCol();
        // Issue time breaks ties between equal column values; reversing for descending order
        // reverses the tie-break too.
        Comparator<Token> order = column.getComparator().thenComparing(ColumnOrder.ISSUED_AT.getComparator());
        if (filter.getOrderBy() != null && filter.getOrderBy().isDescendingOrder()) {
            order = order.reversed();
        }
        Comparator<Token> pageOrder = order;
        SearchCursor cursor = filter.getCursor();
        // A cursor with created 0 and no column value counts as no cursor, so the page starts at
        // the first match.
        Token after = cursor == null || (cursor.getCreated() == 0 && cursor.getOrderByColVal() == null)
                ? null : cursorToken(column, cursor);
        // The pattern is lowercased once and compared with the lowercased id, subject and
        // description; null fields never match.
        String pattern = StringUtils.lowerCase(filter.getPattern());
        // The threshold is configured in seconds and turned into milliseconds for the expiry
        // check, so 86400 gives 86400000.
        long revocableThresholdMillis = TimeUnit.SECONDS.toMillis(revocableExpiryThreshold());
        List<Token> matching = tokenStore.findAll().stream()
                .filter(TokenServiceImpl::isUserToken)
                .filter(token -> StringUtils.isEmpty(pattern) || Stream.of(token.getId(), token.getSubject(), token.getDescription())
                        .anyMatch(value -> value != null && value.toLowerCase().contains(pattern)))
                .filter(token -> StringUtils.isBlank(filter.getProjectKey()) || filter.getProjectKey().equals(token.getProjectKey()))
                .filter(token -> !filter.isOnlyRevocable()
                        || TokenRevocationUtils.isRevocableByExpiry(token.getExpirationTime(), token.getCreated(), revocableThresholdMillis))
                .filter(token -> after == null || pageOrder.compare(token, after) > 0)
                .sorted(pageOrder)
                .toList();
        // A limit of 0 or less returns every match.
        int end = filter.getLimit() <= 0 ? matching.size() : Math.min(filter.getLimit(), matching.size());
        // For example, take a limit of 2 over 5 matches where the second and third tie. end starts
        // at 2, grows to 3 because they compare equal, and stops when the fourth differs, so 3
        // tokens are returned.
        while (end > 0 && end < matching.size() && pageOrder.compare(matching.get(end - 1), matching.get(end)) == 0) {
            end++;
        }
        List<Token> page = matching.subList(0, end);
        // An empty page hands back the incoming cursor values, or 0 and null when there was no
        // cursor.
        if (page.isEmpty()) {
            return TokensWithPaging.builder().tokens(page)
                    .createdCursor(cursor == null ? 0 : cursor.getCreated())
                    .orderByColValCursor(cursor == null ? null : cursor.getOrderByColVal())
                    .build();
        }
        // The next cursor is the last token's created time plus, except for issue-time order, its
        // column value as text.
        Token last = page.getLast();
        return TokensWithPaging.builder().tokens(page)
                .createdCursor(last.getCreated())
                .orderByColValCursor(column == ColumnOrder.ISSUED_AT ? null : columnValue(column, last))
                .build();
    }

    /**
     * This gives the text form of a column value for the cursor: numbers as decimal text, ids and
     * subjects unchanged.
     */
    private static String columnValue(ColumnOrder column, Token token) {
        return switch (column) {
            case ISSUED_AT -> String.valueOf(token.getCreated());
            case EXPIRY -> String.valueOf(token.getExpirationTime());
            case LAST_USED -> String.valueOf(token.getLastUsed());
            case TOKEN_ID -> token.getId();
            case SUBJECT -> token.getSubject();
        };
    }

    /**
     * A token standing at the cursor's place in the order.
     */
    private static Token cursorToken(ColumnOrder column, SearchCursor cursor) {
        // Fields the cursor does not carry keep builder defaults, except id and subject, which
        // start as empty text.
        Token.TokenBuilder token = Token.builder().created(cursor.getCreated()).id("").subject("");
        String value = cursor.getOrderByColVal();
        try {
            switch (column) {
                // Numeric columns must hold a number; a missing or non-numeric value ends in
                // IllegalArgumentException.
                case EXPIRY -> token.expirationTime(Long.parseLong(value));
                case LAST_USED -> token.lastUsed(Long.parseLong(value));
                case TOKEN_ID -> token.id(StringUtils.defaultString(value));
                case SUBJECT -> token.subject(StringUtils.defaultString(value));
                // In issue-time order the created time alone places the cursor token.
                default -> { }
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad cursor");
        }
        return token.build();
    }

    private long revocableExpiryThreshold() {
        Long threshold = configurationService.getConfiguration().getToken().getRevocation().getRevocableExpiryThreshold();
        // No configured threshold counts as 0 seconds.
        return threshold == null ? 0 : threshold;
    }

    private static boolean isUserToken(Token token) {
        // A user token is one whose subject holds the users separator; a null subject never
        // counts.
        return token.getSubject() != null && token.getSubject().contains(TokenPrincipal.USERS_SEPARATOR);
    }

    @Override
    public List<Token> getTokensByID(List<String> tokenIds) {
        // Results follow the order of the given ids; unknown ids are dropped and a repeated id
        // returns its token again.
        return tokenIds.stream().map(tokenStore::findById).flatMap(Optional::stream).toList();
    }

    @Override
    public void deleteTokensByIds(List<String> tokenIds) {
        // Each id goes to the store as given, with no lookup first.
        tokenIds.forEach(tokenStore::remove);
    }

    @Override
    public List<Token> getTokensWithFilters(TokenSearchFilters filters) {
        // Without an order the list runs by issue time, and the descending flag reverses whichever
        // order is used.
        Comparator<Token> order = filters.getOrderBy() == null ? ColumnOrder.ISSUED_AT.getComparator() : filters.getOrderBy().getComparator();
        return tokenStore.findAll().stream()
                .filter(this::isVisibleToCaller)
                .filter(token -> filters.getUsername() == null || filters.getUsername().equalsIgnoreCase(TokenPrincipal.usernameOf(token.getSubject())))
                .filter(token -> filters.getDescription() == null || filters.getDescription().equals(token.getDescription()))
                .filter(token -> filters.getRefreshable() == null || filters.getRefreshable() == (token.getRefreshToken() != null))
                .filter(token -> filters.getTokenId() == null || filters.getTokenId().equals(token.getId()))
                .sorted(filters.isDescendingOrder() ? order.reversed() : order)
                .toList();
    }

    @Override
    public String revokeAccessOrReferenceToken(String tokenValue) {
        Optional<Token> token;
        try {
            // A value that parses as a JWT is looked up by its token id; otherwise it is treated
            // as a reference token, and a null value finds nothing.
            token = tokenStore.findById(JwtAccessTokenImpl.parseTokenValue(tokenValue).getTokenId());
        } catch (TokenParseException e) {
            token = tokenValue == null ? Optional.empty() : tokenStore.findByReferenceToken(tokenValue);
        }
        // A missing token throws before anything is removed.
        String tokenId = token.map(Token::getId).orElseThrow(() -> new TokenNotFoundException("Token not found"));
        tokenStore.remove(tokenId);
        return tokenId;
    }

    @Override
    public boolean tokenExists(String tokenId) {
        return tokenStore.findById(tokenId).isPresent();
    }

    @Override
    public void revokeTokenById(String tokenId, boolean callerTokensOnly) {
        Token token = tokenStore.findById(tokenId)
                .filter(found -> !callerTokensOnly || isCallerToken(found))
                .orElseThrow(() -> new TokenNotFoundException("Token not found: " + tokenId));
        tokenStore.remove(token.getId());
    }

    @Override
    public void revokeToken(String tokenValue) {
        Optional<Token> token;
        try {
            // Unlike revokeAccessOrReferenceToken, a value that is not a JWT is tried as a refresh
            // token first, then as a reference token.
            token = tokenStore.findById(JwtAccessTokenImpl.parseTokenValue(tokenValue).getTokenId());
        } catch (TokenParseException e) {
            token = tokenStore.findByRefreshToken(tokenValue).or(() -> tokenStore.findByReferenceToken(tokenValue));
        }
        tokenStore.remove(token.map(Token::getId).orElseThrow(() -> new TokenNotFoundException("Token not found")));
    }

    @Override
    public List<Token> getTokensByOwner(String owner) {
        // Objects.equals lets a null owner match tokens stored without one; the results run by
        // issue time.
        return tokenStore.findAll().stream().filter(token -> Objects.equals(owner, token.getOwner()))
                .sorted(ColumnOrder.ISSUED_AT.getComparator()).toList();
    }

    @Override
    public List<Token> getTokensBySubject(String subject) {
        return tokenStore.findAll().stream().filter(token -> Objects.equals(subject, token.getSubject()))
                .sorted(ColumnOrder.ISSUED_AT.getComparator()).toList();
    }

    @Override
    public void deleteTokensByUsername(String username) {
        tokensOfUser(username).forEach(token -> tokenStore.remove(token.getId()));
    }

    @Override
    public void deleteTokensUsernameAndScope(String username, String scope) {
        tokensOfUser(username).filter(token -> TokenScopeUtils.scopeToList(token.getPayload().getScope()).contains(scope))
                .forEach(token -> tokenStore.remove(token.getId()));
    }

    private Stream<Token> tokensOfUser(String username) {
        // Only user subjects are considered, and their username part is compared ignoring case.
        return tokenStore.findAll().stream().filter(token -> token.getSubject().contains(TokenPrincipal.USERS_SEPARATOR)
                && TokenPrincipal.usernameOf(token.getSubject()).equalsIgnoreCase(username));
    }

    private long defaultExpiresIn() {
        Long defaultExpiry = configurationService.getConfiguration().getToken().getDefaultExpiry();
        // A missing default counts as 0, so tokens without an explicit lifetime do not expire.
        return defaultExpiry == null ? 0 : defaultExpiry;
    }

    private boolean isVisibleToCaller(Token token) {
        return authorizationService.isAdmin() || isCallerToken(token);
    }

    private boolean isCallerToken(Token token) {
        Principal principal = authenticationService.getLoggedInPrincipal();
        // The principal's name must equal the subject's username part exactly, with case
        // mattering, unlike the check in createSpec. With no logged-in principal, no token counts
        // as the caller's.
        return principal != null && (Objects.equals(principal.getName(), TokenPrincipal.usernameOf(token.getSubject())));
    }

    private String randomValue() {
        // The 32 bytes give 64 lowercase hex characters.
        byte[] value = new byte[32];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
