package org.jalrenor.access.server.service.integration;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.CentralIntegrationEntity;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorCode;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.server.service.token.TokenStore;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.server.home.InternalAccessHome;
import org.jalrenor.access.user.UsersUtil;
import org.jalrenor.access.util.TokenScopeUtils;
import org.jalrenor.common.ClockUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Integrations: applications that act for the users who authorize them, in the way of an OAuth
 * authorization-code flow. An integration is made by an admin (or bound from a central template)
 * and gets a client id and a secret; the secret is the reference token of the client's own token
 * (scope {@value #CLIENT_SCOPE}), which the client sends as its Bearer token. A user authorizes the
 * integration from its authorization link: the user is sent back to the integration's redirect URI
 * with a one-time code, which the client exchanges for a refreshable token of the user with the
 * integration's scope. Everything is kept in memory; the secret is stored encrypted.
 */
@Slf4j
@Service
public class IntegrationService {

    static final String CLIENT_SCOPE = "system:oauth:x";
    private static final long CODE_LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private record AuthorizationCode(String clientId, String username, long expiresAt) {
    }

    private final Map<String, IntegrationEntity> integrations = new ConcurrentHashMap<>();
    /**
     * The users who authorized each integration, by client id (lower-cased user names).
     */
    private final Map<String, Set<String>> authorizations = new ConcurrentHashMap<>();
    private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();
    private final List<IntegrationTemplateEntity> templates;
    private final TokenService tokenService;
    private final TokenStore tokenStore;
    private final AuthenticationService authenticationService;
    private final UsersService usersService;
    private final EncryptionWrapperService encryptionWrapperService;
    private final InternalAccessHome home;
    private final SecureRandom random = new SecureRandom();

    public IntegrationService(@Value("${access.integrations.templates:classpath:integrations/templates.json}") String templatesLocation,
                              ResourceLoader resourceLoader, TokenService tokenService, TokenStore tokenStore,
                              AuthenticationService authenticationService, UsersService usersService,
                              EncryptionWrapperService encryptionWrapperService, InternalAccessHome home) {
        this.templates = readTemplates(resourceLoader, templatesLocation);
        this.tokenService = tokenService;
        this.tokenStore = tokenStore;
        this.authenticationService = authenticationService;
        this.usersService = usersService;
        this.encryptionWrapperService = encryptionWrapperService;
        this.home = home;
    }

    private static List<IntegrationTemplateEntity> readTemplates(ResourceLoader resourceLoader, String location) {
        try (InputStream input = resourceLoader.getResource(location).getInputStream()) {
            return List.copyOf(new ObjectMapper().readValue(input, new TypeReference<List<IntegrationTemplateEntity>>() {
            }));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read the integration templates from " + location, e);
        }
    }

    public List<IntegrationTemplateEntity> listTemplates() {
        return templates;
    }

    /**
     * Every integration by client id, without secrets.
     */
    public Map<String, IntegrationEntity> listIntegrations() {
        return integrations.values().stream()
                .collect(Collectors.toMap(IntegrationEntity::getClientId, IntegrationService::withoutSecret, (a, b) -> a, TreeMap::new));
    }

    /**
     * The integration, without its secret.
     */
    public Optional<IntegrationEntity> getIntegration(String clientId) {
        return Optional.ofNullable(clientId).map(integrations::get).map(IntegrationService::withoutSecret);
    }

    /**
     * Registers the integration. What it leaves out is taken from its template; a missing client id
     * is made from the template id (or "app"). The secret is always made here.
     *
     * @return the integration with its secret, which is not shown again
     * @throws BadRequestException for an unknown template or a missing name
     * @throws ClientErrorException (409) when an integration has the client id
     */
    public synchronized IntegrationEntity createIntegration(IntegrationEntity integration) {
        IntegrationTemplateEntity template = null;
        if (integration.getTemplateId() != null) {
            template = findTemplate(integration.getTemplateId())
                    .orElseThrow(() -> new BadRequestException("Unknown integration template: " + integration.getTemplateId()));
        }
        return register(fromTemplate(integration, template));
    }

    private IntegrationEntity register(IntegrationEntity integration) {
        if (StringUtils.isBlank(integration.getName())) {
            throw new BadRequestException("Integration name is required");
        }
        String clientId = StringUtils.isBlank(integration.getClientId())
                ? StringUtils.defaultIfBlank(integration.getTemplateId(), "app") + "@" + randomValue(6)
                : integration.getClientId().trim();
        if (integrations.containsKey(clientId)) {
            throw new ClientErrorException("Integration '" + clientId + "' already exists", Response.Status.CONFLICT);
        }
        CreatedSignedToken clientToken = tokenService.createToken(TokenSpec.create()
                .subject(clientId)
                .scope(List.of(CLIENT_SCOPE))
                .expiresIn(0L)
                .description("Client token of integration " + clientId)
                .includeReferenceToken(true));
        String secret = clientToken.getReferenceToken();
        integrations.put(clientId, integration.toBuilder()
                .clientId(clientId)
                .secret(encryptionWrapperService.getMasterEncryptionWrapper().encrypt(secret))
                .build());
        log.info("Integration {} created", clientId);
        return integration.toBuilder().clientId(clientId).secret(secret).build();
    }

    private static IntegrationEntity fromTemplate(IntegrationEntity integration, IntegrationTemplateEntity template) {
        if (template == null) {
            return integration;
        }
        return integration.toBuilder()
                .name(StringUtils.defaultIfBlank(integration.getName(), template.getName()))
                .redirectUri(StringUtils.defaultIfBlank(integration.getRedirectUri(), template.getRedirectUri()))
                .scope(StringUtils.defaultIfBlank(integration.getScope(), template.getScope()))
                .internal(integration.isInternal() || template.isInternal())
                .custom(integration.isCustom() || Boolean.TRUE.equals(template.getCustom()))
                .build();
    }

    /**
     * Removes the integration with its authorizations, and revokes its client token and the tokens
     * it got for users.
     *
     * @throws NotFoundException when there is no such integration
     */
    public synchronized void deleteIntegration(String clientId) {
        if (integrations.remove(clientId) == null) {
            throw new NotFoundException("Integration not found. clientId: " + clientId);
        }
        authorizations.remove(clientId);
        codes.values().removeIf(code -> code.clientId().equals(clientId));
        revokeTokens(token -> clientId.equals(token.getSubject()) || clientId.equals(token.getOwner()));
        log.info("Integration {} deleted", clientId);
    }

    /**
     * Binds this server to the central integration of the template: the integration made from it
     * (made now when there is none yet).
     *
     * @return the template's redirect URI, with the client id and the state
     * @throws BadRequestException for an unknown template, or one without a redirect URI
     */
    public synchronized String bindTenantToIntegration(CentralIntegrationEntity central) {
        IntegrationTemplateEntity template = findTemplate(central.getType())
                .filter(found -> StringUtils.isNotBlank(found.getRedirectUri()))
                .orElseThrow(() -> new BadRequestException("Unknown central integration: " + central.getType()));
        String clientId = integrations.values().stream()
                .filter(integration -> template.getId().equals(integration.getTemplateId()))
                .map(IntegrationEntity::getClientId)
                .findFirst()
                .orElseGet(() -> register(fromTemplate(IntegrationEntity.builder().templateId(template.getId()).build(), template)).getClientId());
        UriComponentsBuilder redirect = UriComponentsBuilder.fromUriString(template.getRedirectUri()).queryParam("client_id", clientId);
        if (central.getState() != null) {
            redirect.queryParam("state", central.getState());
        }
        return redirect.encode().build().toUriString();
    }

    /**
     * Exchanges a code (given to the client when a user authorized it, used once) for a refreshable
     * token of that user.
     *
     * @throws TokenRequestException for an unknown, used or expired code, or one given to another client
     */
    public CreatedSignedToken tokenExchange(String clientId, String code) {
        AuthorizationCode authorization = code == null ? null : codes.get(code);
        if (authorization == null || !authorization.clientId().equals(clientId) || !codes.remove(code, authorization)
                || authorization.expiresAt() < ClockUtils.epochMillis()) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Invalid authorization code");
        }
        IntegrationEntity integration = findIntegration(clientId);
        User user = usersService.findOptionalUser(authorization.username())
                .orElseThrow(() -> new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "The authorizing user no longer exists"));
        List<String> scope = StringUtils.isBlank(integration.getScope()) ? List.of(TokenServiceImpl.USER_SCOPE)
                : TokenScopeUtils.scopeToList(integration.getScope());
        if (scope.contains(AuthenticationService.ADMIN_SCOPE) && !user.isAdmin()) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidScope, "Only an admin user can have the admin scope");
        }
        return tokenService.createToken(TokenSpec.create()
                .subject(home.getUserSubject(user.getUsername()))
                .owner(clientId)
                .scope(scope)
                .refreshable(true)
                .description("Integration " + integration.getName()));
    }

    /**
     * Replaces the token of the refresh token, one this client got, with a new one of the same kind.
     *
     * @throws TokenRequestException for a refresh token that this client did not get
     */
    public CreatedSignedToken refreshToken(String clientId, String refreshToken) {
        findIntegration(clientId);
        Token token = Optional.ofNullable(refreshToken).flatMap(tokenStore::findByRefreshToken)
                .filter(found -> clientId.equals(found.getOwner()))
                .orElseThrow(() -> new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Invalid refresh token"));
        tokenStore.remove(token.getId());
        return tokenService.createToken(TokenSpec.create()
                .subject(token.getSubject())
                .owner(clientId)
                .scope(List.of(token.getPayload().getScope().split(" ")))
                .audience(List.of(token.getPayload().getAudience().split(" ")))
                .expiresIn(token.getExpirationTime() == 0 ? 0 : (token.getExpirationTime() - token.getCreated()) / 1000)
                .refreshable(true)
                .description(token.getDescription()));
    }

    /**
     * Checks that the logged-in client is a registered integration.
     *
     * @throws NotFoundException otherwise
     */
    public void testClientContext() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        findIntegration(principal == null ? null : principal.getName());
    }

    /**
     * Checks an authorization link of the integration: an absolute http(s) URL whose client_id and
     * redirect_uri parameters, where given, are the integration's.
     *
     * @throws NotFoundException when there is no such integration
     * @throws BadRequestException for a link that is not the integration's
     */
    public void validateAuth(String clientId, String authUrl) {
        validatedLink(findIntegration(clientId), authUrl);
    }

    /**
     * The logged-in user authorizes the integration through its authorization link.
     *
     * @return the integration's redirect URI with a one-time code, and the link's state
     * @throws BadRequestException for a link that is not the integration's, or an integration
     *                             without a redirect URI
     */
    public String authorize(String clientId, String authUrl) {
        IntegrationEntity integration = findIntegration(clientId);
        MultiValueMap<String, String> parameters = validatedLink(integration, authUrl);
        if (StringUtils.isBlank(integration.getRedirectUri())) {
            throw new BadRequestException("Integration " + clientId + " has no redirect URI");
        }
        Principal principal = authenticationService.getLoggedInPrincipal();
        User user = usersService.findOptionalUser(principal == null ? null : principal.getName())
                .orElseThrow(() -> new NotFoundException("User not found"));
        String code = randomValue(24);
        codes.put(code, new AuthorizationCode(clientId, user.getUsername(), ClockUtils.epochMillis() + CODE_LIFETIME_MILLIS));
        authorizations.computeIfAbsent(clientId, key -> ConcurrentHashMap.newKeySet()).add(UsersUtil.lowerTrimUsername(user.getUsername()));
        UriComponentsBuilder redirect = UriComponentsBuilder.fromUriString(integration.getRedirectUri()).queryParam("code", code);
        String state = decode(parameters.getFirst("state"));
        if (state != null) {
            redirect.queryParam("state", state);
        }
        return redirect.encode().build().toUriString();
    }

    /**
     * Withdraws the user's authorization of the integration and revokes the tokens it got for the
     * user.
     */
    public void deleteAuthorization(String clientId, String username) {
        findIntegration(clientId);
        String name = UsersUtil.lowerTrimUsername(username);
        Optional.ofNullable(authorizations.get(clientId)).ifPresent(users -> users.remove(name));
        codes.values().removeIf(code -> code.clientId().equals(clientId) && UsersUtil.lowerTrimUsername(code.username()).equals(name));
        revokeTokens(token -> clientId.equals(token.getOwner())
                && name.equals(UsersUtil.lowerTrimUsername(TokenPrincipal.usernameOf(token.getSubject()))));
    }

    /**
     * The integrations the user authorized, without secrets.
     *
     * @param includeInternal with the internal ones
     */
    public List<IntegrationEntity> getAuthorizations(String username, boolean includeInternal) {
        String name = UsersUtil.lowerTrimUsername(username);
        return authorizations.entrySet().stream()
                .filter(entry -> entry.getValue().contains(name))
                .map(entry -> integrations.get(entry.getKey()))
                .filter(Objects::nonNull)
                .filter(integration -> includeInternal || !integration.isInternal())
                .map(IntegrationService::withoutSecret)
                .sorted((a, b) -> a.getClientId().compareTo(b.getClientId()))
                .toList();
    }

    private MultiValueMap<String, String> validatedLink(IntegrationEntity integration, String authUrl) {
        UriComponents link;
        try {
            link = UriComponentsBuilder.fromUriString(StringUtils.defaultString(authUrl)).build();
        } catch (IllegalArgumentException e) {
            throw new BadRequestException("Invalid authorization link");
        }
        if (!"http".equalsIgnoreCase(link.getScheme()) && !"https".equalsIgnoreCase(link.getScheme()) || link.getHost() == null) {
            throw new BadRequestException("The authorization link must be an absolute http(s) URL");
        }
        MultiValueMap<String, String> parameters = link.getQueryParams();
        String linkClientId = decode(parameters.getFirst("client_id"));
        if (linkClientId != null && !linkClientId.equals(integration.getClientId())) {
            throw new BadRequestException("The authorization link is for another integration");
        }
        String redirectUri = decode(parameters.getFirst("redirect_uri"));
        if (redirectUri != null && !redirectUri.equals(integration.getRedirectUri())) {
            throw new BadRequestException("The authorization link's redirect_uri is not the integration's");
        }
        return parameters;
    }

    private IntegrationEntity findIntegration(String clientId) {
        return Optional.ofNullable(clientId).map(integrations::get)
                .orElseThrow(() -> new NotFoundException("Integration not found. clientId: " + clientId));
    }

    private Optional<IntegrationTemplateEntity> findTemplate(String id) {
        return templates.stream().filter(template -> template.getId().equals(id)).findFirst();
    }

    private void revokeTokens(Predicate<Token> which) {
        tokenStore.findAll().stream().filter(which).map(Token::getId).toList().forEach(tokenStore::remove);
    }

    private static IntegrationEntity withoutSecret(IntegrationEntity integration) {
        return integration.toBuilder().secret(null).build();
    }

    private static String decode(String value) {
        return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private String randomValue(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }
}
