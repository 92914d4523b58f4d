package org.jalrenor.access.server.service.auth.oauth;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSettings;
import org.jalrenor.access.server.model.authentication.OAuthProvidersUrlData;
import org.jalrenor.access.server.rest.resource.oauth.OAuthProvidersRestMapper;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The OAuth providers users log in with, kept in memory by name, with their client secrets
 * encrypted; and the general switch of OAuth login.
 */
@Slf4j
@Service
public class OAuthProvidersService {

    private final Map<String, OAuthProviderSetting> settings = new ConcurrentHashMap<>();
    private final AtomicReference<OAuthProvidersGeneralSettings> generalSettings =
            new AtomicReference<>(OAuthProvidersGeneralSettings.builder().build());
    private final EncryptionWrapperService encryptionWrapperService;
    private final String redirectUri;

    /**
     * @param redirectUri where a provider sends the user back with the code of a login
     */
    public OAuthProvidersService(EncryptionWrapperService encryptionWrapperService,
                                 @Value("${access.oauth.redirect-uri:http://localhost:${server.port:8040}/access/api/ui/oauth/providers/login}") String redirectUri) {
        this.encryptionWrapperService = encryptionWrapperService;
        this.redirectUri = redirectUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void create(OAuthProviderSetting setting) {
        if (settings.putIfAbsent(setting.name(), withEncryptedSecret(setting, null)) != null) {
            throw new ClientErrorException("OAuth provider '" + setting.name() + "' already exists", Response.Status.CONFLICT);
        }
        log.info("Created OAuth provider '{}'", setting.name());
    }

    /**
     * Replaces the provider of the setting's name; a blank or masked client secret keeps the
     * stored one.
     *
     * @throws NotFoundException when there is no such provider
     */
    public void update(OAuthProviderSetting setting) {
        if (settings.computeIfPresent(setting.name(), (name, current) -> withEncryptedSecret(setting, current)) == null) {
            throw new NotFoundException("OAuth provider '" + setting.name() + "' not found");
        }
    }

    /**
     * @throws NotFoundException when there is no such provider
     */
    public void delete(String name) {
        if (settings.remove(name) == null) {
            throw new NotFoundException("OAuth provider '" + name + "' not found");
        }
    }

    /**
     * The providers by name, their client secrets encrypted.
     */
    public List<OAuthProviderSetting> list() {
        return settings.values().stream().sorted(Comparator.comparing(OAuthProviderSetting::name)).toList();
    }

    /**
     * @param decrypt answer the client secret in clear (else encrypted)
     */
    public Optional<OAuthProviderSetting> getSetting(String name, boolean decrypt) {
        return Optional.ofNullable(name == null ? null : settings.get(name))
                .map(setting -> !decrypt ? setting : setting.toBuilder()
                        .clientSecret(encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(setting.clientSecret()).getDecryptedData())
                        .build());
    }

    public OAuthProvidersGeneralSettings getGeneralSettings() {
        return generalSettings.get();
    }

    public void setGeneralSettings(OAuthProvidersGeneralSettings settings) {
        generalSettings.set(settings);
    }

    /**
     * The login links of the enabled providers while OAuth login is on: each the provider's
     * authorization URL, asking for a code sent back to the redirect URI, with the provider's name
     * as the state.
     */
    public List<OAuthProvidersUrlData> getOAuthProvidersUrlData() {
        if (!generalSettings.get().enable()) {
            return List.of();
        }
        return list().stream().filter(OAuthProviderSetting::enabled)
                .map(setting -> OAuthProvidersUrlData.builder()
                        .name(setting.name())
                        .type(setting.providerType())
                        .url(authorizationUrl(setting))
                        .build())
                .toList();
    }

    private String authorizationUrl(OAuthProviderSetting setting) {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("response_type", "code");
        query.put("client_id", setting.clientId());
        query.put("redirect_uri", redirectUri);
        query.put("state", setting.name());
        if (!"github".equalsIgnoreCase(setting.providerType())) {
            query.put("scope", "openid email profile");
        }
        if (StringUtils.isNotBlank(setting.domain())) {
            query.put("hd", setting.domain());
        }
        return setting.authUrl() + (setting.authUrl().contains("?") ? "&" : "?") + query.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + URLEncoder.encode(StringUtils.defaultString(entry.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private OAuthProviderSetting withEncryptedSecret(OAuthProviderSetting setting, OAuthProviderSetting current) {
        String secret = setting.clientSecret();
        if (current != null && (StringUtils.isBlank(secret) || OAuthProvidersRestMapper.PASSWORD_PLACEHOLDER.equals(secret))) {
            return setting.toBuilder().clientSecret(current.clientSecret()).build();
        }
        return setting.toBuilder().clientSecret(encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(secret)).build();
    }
}
