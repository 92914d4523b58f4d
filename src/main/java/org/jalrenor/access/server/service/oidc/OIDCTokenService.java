/*
 * Turns a signed ID token from a configured OIDC provider into a new access token. tokenExchange
 * first checks the grant type and the subject token type, then loads the provider config. verify
 * fetches the provider's keys, checks the signature and the standard claims, and applies the
 * provider-specific claim rules. findMapping then picks the first identity mapping whose claim
 * template matches. Finally, toTokenSpec builds the token from that mapping's spec, filling
 * {{claim}} placeholders in the user and group patterns.
 */
package org.jalrenor.access.server.service.oidc;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.ScopeContainer;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.util.TokenScopeUtils;
import org.springframework.stereotype.Service;

/**
 * Exchanges an OIDC provider's ID token for an access token (RFC 8693 token exchange). The ID token
 * must be signed by a key of the provider's key set, issued by the provider's issuer, unexpired,
 * and meant for the provider's audience (when one is set); a strict GitHub provider also needs the
 * token's repository_owner to be its organization, and an Azure app id the token's appid (or azp).
 * The first identity mapping (by priority) whose claims all match the token's claims describes the
 * new token.
 */
@Slf4j
@Service
public class OIDCTokenService {

    /**
     * The only grant_type accepted, compared exactly with case.
     */
    public static final String TOKEN_EXCHANGE_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";
    /**
     * All three subject token types are handled alike: each is verified as a signed JWT.
     */
    public static final Set<String> SUBJECT_TOKEN_TYPES = Set.of("urn:ietf:params:oauth:token-type:id_token",
            "urn:ietf:params:oauth:token-type:jwt", "urn:ietf:params:oauth:token-type:access_token");
    /**
     * Only RSA, RSA-PSS and ECDSA signatures are accepted; a token using another algorithm finds
     * no key and fails in process.
     */
    private static final Set<JWSAlgorithm> ALGORITHMS = Set.of(JWSAlgorithm.RS256, JWSAlgorithm.RS384, JWSAlgorithm.RS512,
            JWSAlgorithm.PS256, JWSAlgorithm.PS384, JWSAlgorithm.PS512, JWSAlgorithm.ES256, JWSAlgorithm.ES384, JWSAlgorithm.ES512);
    /**
     * Matches {{name}} with optional spaces inside the braces. Group 1 is the claim name, which
     * cannot hold "}" or whitespace, so "{{ sub }}" gives "sub".
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^}\\s]+)\\s*}}");

    private final OIDCService oidcService;
    private final OIDCProviderClient providerClient;
    private final TokenService tokenService;
    private final UsersService usersService;
    private final InternalAccessHome home;

    public OIDCTokenService(OIDCService oidcService, OIDCProviderClient providerClient, TokenService tokenService,
                            UsersService usersService, InternalAccessHome home) {
        this.oidcService = oidcService;
        this.providerClient = providerClient;
        this.tokenService = tokenService;
        this.usersService = usersService;
        this.home = home;
    }

    /**
     * @throws BadRequestException   for another grant or subject token type, or an unknown provider
     * @throws UnauthorizedException when the ID token is not valid for the provider, or no identity mapping matches it
     */
    public CreatedSignedToken tokenExchange(OIDCTokenExchangeModel request) {
        // Checked first, so a malformed request fails as a bad request before any network call to
        // the provider.
        if (!TOKEN_EXCHANGE_GRANT_TYPE.equals(request.getGrantType())) {
            throw new BadRequestException("Unsupported grant_type: " + request.getGrantType());
        }
        if (!SUBJECT_TOKEN_TYPES.contains(request.getSubjectTokenType())) {
            throw new BadRequestException("Unsupported subject_token_type: " + request.getSubjectTokenType());
        }
        // An unknown provider name is treated as a client error, not as an authorization failure.
        OIDCConfig config = oidcService.getOIDCConfig(request.getProviderName())
                .orElseThrow(() -> new BadRequestException("OIDC provider " + request.getProviderName() + " does not exist"));
        // Verification comes before the mapping lookup, so mapping claims are compared only
        // against a token whose signature and issuer have passed.
        JWTClaimsSet claims = verify(config, request.getSubjectToken());
        IdentityMapping mapping = findMapping(config, claims, request);
        log.debug("OIDC token of {} from provider {} matched identity mapping {}", claims.getSubject(), config.name(), mapping.name());
        return tokenService.createToken(toTokenSpec(config, mapping, claims, request));
    }

    /**
     * Fetches the discovery document and the key set on every call, with no caching in this class,
     * so each exchange costs two HTTP requests to the provider.
     */
    private JWTClaimsSet verify(OIDCConfig config, String subjectToken) {
        JWKSet keys;
        try {
            keys = providerClient.getKeySet(config, providerClient.getDiscovery(config));
        } catch (OIDCProviderClient.OIDCProviderException e) {
            throw new UnauthorizedException("Could not verify the token with OIDC provider " + config.name() + ": " + e.getMessage());
        }
        DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();
        // The selector offers only keys of the fetched set that fit the algorithm in the token
        // header, and its kid when one is present.
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(ALGORITHMS, new ImmutableJWKSet<>(keys)));
        // The audience is optional. "a b,c" splits on spaces and commas into {a, b, c}, and the
        // token must name at least one of them; null skips the audience check.
        Set<String> audience = StringUtils.isBlank(config.audience()) ? null
                : new HashSet<>(Arrays.asList(StringUtils.split(config.audience(), " ,")));
        // iss and exp must be present; the verifier also rejects a token that has expired or is
        // not yet valid by nbf, within the library's default clock skew.
        processor.setJWTClaimsSetVerifier(new DefaultJWTClaimsVerifier<>(audience, null, Set.of("iss", "exp"), null));
        JWTClaimsSet claims;
        try {
            claims = processor.process(subjectToken, null);
        } catch (ParseException | BadJOSEException | JOSEException e) {
            throw new UnauthorizedException("Invalid subject token: " + e.getMessage());
        }
        // Drops one trailing slash on each side and trims only the configured value, so token
        // issuer "X/" matches a configured " X ".
        if (!Objects.equals(StringUtils.removeEnd(claims.getIssuer(), "/"), StringUtils.removeEnd(StringUtils.trim(config.issuerUrl()), "/"))) {
            throw new UnauthorizedException("Invalid subject token: issuer " + claims.getIssuer() + " is not the provider's");
        }
        // In strict mode the repository_owner claim must equal the configured tokenIssuer,
        // compared without regard to case.
        if (config.strictConfiguration() && !StringUtils.equalsIgnoreCase(stringClaim(claims, "repository_owner"), config.tokenIssuer())) {
            throw new UnauthorizedException("Invalid subject token: not issued for organization " + config.tokenIssuer());
        }
        // When an app id is configured, either the appid claim or the azp claim must equal it
        // exactly.
        if (StringUtils.isNotBlank(config.azureAppId()) && !config.azureAppId().equals(stringClaim(claims, "appid"))
                && !config.azureAppId().equals(stringClaim(claims, "azp"))) {
            throw new UnauthorizedException("Invalid subject token: not issued for application " + config.azureAppId());
        }
        return claims;
    }

    /**
     * Without a project key, every mapping of the provider is a candidate; with one, only that
     * project's mappings are, and the first match in list order wins.
     */
    private IdentityMapping findMapping(OIDCConfig config, JWTClaimsSet claims, OIDCTokenExchangeModel request) {
        List<IdentityMapping> candidates = StringUtils.isBlank(request.getProjectKey())
                ? oidcService.getAllIdentityMappings(config.name())
                : oidcService.getProjectIdentityMappings(config.name(), request.getProjectKey());
        // An optional mapping name narrows the candidates, compared without regard to case, and a
        // mapping without a tokenSpec is never chosen.
        return candidates.stream()
                .filter(mapping -> StringUtils.isBlank(request.getIdentityMappingName())
                        || mapping.name().equalsIgnoreCase(request.getIdentityMappingName()))
                .filter(mapping -> mapping.tokenSpec() != null && claimsMatch(mapping.claims(), claims.getClaims()))
                .findFirst()
                .orElseThrow(() -> new UnauthorizedException("No identity mapping of OIDC provider " + config.name() + " matches the token's claims"));
    }

    /**
     * Every expected claim must match: a string may hold '*' wildcards, a list needs each of its
     * values, an object matches member by member; a list claim of the token matches when one of its
     * values does.
     */
    static boolean claimsMatch(Map<String, Object> expected, Map<String, Object> actual) {
        // A null expected map never matches, so such a mapping is never selected, while an empty
        // map matches any token.
        return expected != null && expected.entrySet().stream()
                .allMatch(entry -> valueMatches(entry.getValue(), actual.get(entry.getKey())));
    }

    @SuppressWarnings("unchecked")
    private static boolean valueMatches(Object expected, Object actual) {
        // A null on either side matches only when both are null, so an expected null claim matches
        // a token that lacks that claim.
        if (expected == null || actual == null) {
            return expected == actual;
        }
        // Nested objects recurse through claimsMatch, so extra keys in the token's object are
        // allowed.
        if (expected instanceof Map<?, ?> expectedMap) {
            return actual instanceof Map<?, ?> actualMap && claimsMatch((Map<String, Object>) expectedMap, (Map<String, Object>) actualMap);
        }
        // An expected list needs each of its values to match the whole actual value, so [a, b]
        // matches the token value [b, a, c] but not [a].
        if (expected instanceof Collection<?> expectedValues) {
            return expectedValues.stream().allMatch(value -> valueMatches(value, actual));
        }
        // A list in the token matches a single expected value when any one of its elements does.
        if (actual instanceof Collection<?> actualValues) {
            return actualValues.stream().anyMatch(value -> valueMatches(expected, value));
        }
        // Single values are compared as text, so the number 42 matches the string "42".
        String text = String.valueOf(actual);
        if (expected instanceof String pattern && pattern.contains("*")) {
            String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
            return text.matches(regex);
        }
        return String.valueOf(expected).equals(text);
    }

    private TokenSpec toTokenSpec(OIDCConfig config, IdentityMapping mapping, JWTClaimsSet claims, OIDCTokenExchangeModel request) {
        OIDCTokenRequestEntityModel spec = mapping.tokenSpec();
        // A fixed username takes precedence over a pattern; with neither, the token's sub claim
        // becomes the subject.
        String username = StringUtils.isNotBlank(spec.getUsername()) ? spec.getUsername()
                : StringUtils.isNotBlank(spec.getUsernamePattern()) ? resolve(spec.getUsernamePattern(), claims, mapping) : null;
        // Copied into a mutable list because a groups scope may be appended below.
        List<String> scope = new ArrayList<>(TokenScopeUtils.scopeToList(spec.getScope()));
        if (StringUtils.isNotBlank(spec.getGroupsPattern())) {
            // The resolved pattern is split on commas, trimmed, and empty entries are dropped; a
            // claim [dev, ops] gives GROUPS_SCOPE_PREFIX plus "dev,ops".
            List<String> groups = Arrays.stream(resolve(spec.getGroupsPattern(), claims, mapping).split(","))
                    .map(String::trim).filter(StringUtils::isNotEmpty).toList();
            // A groups pattern that yields no names is rejected instead of issuing a token without
            // groups.
            if (groups.isEmpty()) {
                throw new UnauthorizedException("The token's claims give no group for identity mapping " + mapping.name());
            }
            scope.add(ScopeContainer.GROUPS_SCOPE_PREFIX + String.join(",", groups));
        }
        // With no scope at all, the token gets the plain user scope.
        if (scope.isEmpty()) {
            scope.add(ScopeContainer.USER_SCOPE);
        }
        // A mapped username must name an existing user, and the stored spelling of that name is
        // used for the subject.
        String subjectName = username == null ? claims.getSubject() : usersService.findOptionalUser(username).map(User::getUsername)
                .orElseThrow(() -> new UnauthorizedException("User " + username + " of identity mapping " + mapping.name() + " does not exist"));
        // Reached when no username was mapped and the token's sub claim is missing or blank.
        if (StringUtils.isBlank(subjectName)) {
            throw new UnauthorizedException("The token has no subject");
        }
        // Tokens from this exchange are never refreshable, a global mapping gives no project key,
        // and the audience is split on spaces.
        return TokenSpec.create()
                .subject(home.getUserSubject(subjectName))
                .scope(scope)
                .audience(StringUtils.isBlank(spec.getAudience()) ? null : Arrays.asList(StringUtils.split(spec.getAudience(), ' ')))
                .expiresIn(spec.getExpiresIn())
                .refreshable(false)
                .projectKey(OIDCService.isGlobal(mapping) ? null : mapping.projectKey())
                .includeReferenceToken(request.isIncludeReferenceToken())
                .description(description(config, mapping, request));
    }

    /**
     * The pattern with each {{claim}} replaced by the claim's value (a list's values joined by ',').
     */
    private static String resolve(String pattern, JWTClaimsSet claims, IdentityMapping mapping) {
        // appendReplacement and appendTail keep the text between placeholders exactly as written.
        Matcher matcher = PLACEHOLDER.matcher(pattern);
        StringBuilder resolved = new StringBuilder();
        while (matcher.find()) {
            Object value = claims.getClaim(matcher.group(1));
            // A placeholder naming an absent claim fails the whole exchange instead of leaving an
            // empty value.
            if (value == null) {
                throw new UnauthorizedException("The token has no claim " + matcher.group(1) + " for identity mapping " + mapping.name());
            }
            // A list claim is joined with commas, so [a, b] gives "a,b"; any other value is turned
            // into text with String.valueOf.
            String text = value instanceof Collection<?> values
                    ? values.stream().map(String::valueOf).collect(Collectors.joining(",")) : String.valueOf(value);
            // quoteReplacement keeps "$" and "\" in claim values literal instead of reading them
            // as group references.
            matcher.appendReplacement(resolved, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(resolved);
        return resolved.toString();
    }

    /**
     * A claim of any type is turned into text, and an absent claim gives null.
     */
    private static String stringClaim(JWTClaimsSet claims, String name) {
        Object value = claims.getClaim(name);
        return value == null ? null : String.valueOf(value);
    }

    private static String description(OIDCConfig config, IdentityMapping mapping, OIDCTokenExchangeModel request) {
        StringBuilder description = new StringBuilder("OIDC token exchange with provider ").append(config.name())
                .append(", identity mapping ").append(mapping.name());
        // LinkedHashMap fixes the order of the details, and blank values are left out, so a
        // request with only a repo R and a run N adds ", repo R, run N".
        Map<String, String> details = new LinkedHashMap<>();
        details.put("application", request.getApplicationKey());
        details.put("repo", request.getRepo());
        details.put("branch", request.getBranch());
        details.put("revision", request.getRevision());
        details.put("job", request.getJobId());
        details.put("run", request.getRunId());
        details.forEach((name, value) -> {
            if (StringUtils.isNotBlank(value)) {
                description.append(", ").append(name).append(' ').append(value);
            }
        });
        return description.toString();
    }
}
