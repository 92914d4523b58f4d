/*
 * Completes an authorization code login in a fixed order. It checks that both the provider and
 * OAuth login as a whole are enabled, then posts the code to the provider's token URL and reads
 * access_token from the JSON answer. That token goes as a bearer token to the api URL for the user
 * info, from which the username and email are taken by the attribute names the setting holds. An
 * unknown username creates a user of realm OAUTH only when the provider allows it. The found or
 * created user must be of realm OAUTH and not disabled before its last login is recorded and the
 * session is logged in; provider failures surface as UnauthorizedException.
 */
package org.jalrenor.access.server.service.auth.oauth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.model.UserStatus;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.exception.UserDisabledException;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.user.CustomDatumSpec;
import org.jalrenor.access.server.service.user.UserSpec;
import org.jalrenor.access.server.service.user.UsersService;
import org.jalrenor.access.user.UsersUtil.BuiltInUserProperty;
import org.jalrenor.common.ClockUtils;
import org.springframework.stereotype.Service;

/**
 * Logs a user in with the code that an OAuth provider sent back (authorization code grant): the
 * code is exchanged at the provider's token URL for its access token, the user info is read from
 * its api URL, and the user of the name in its usernameAttribute is found (realm oauth) or, when
 * the provider creates users, created.
 */
@Slf4j
@Service
public class OAuthLoginService {

    /**
     * One shared parser; an ObjectMapper that is not reconfigured may read from many threads at
     * once.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Limits each whole request, while the client's own 10-second limit covers only connecting.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    private final OAuthProvidersService providersService;
    private final UsersService usersService;
    private final AuthenticationService authenticationService;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public OAuthLoginService(OAuthProvidersService providersService, UsersService usersService,
                             AuthenticationService authenticationService) {
        this.providersService = providersService;
        this.usersService = usersService;
        this.authenticationService = authenticationService;
    }

    /**
     * Logs in the provider's user for the request.
     *
     * @param providerName the provider, named in the login's state
     * @throws UnauthorizedException when the provider is not enabled, refuses the code, or names no
     *                               user that may log in
     */
    public void login(String providerName, String code, String remoteAddress) {
        OAuthProviderSetting setting = providersService.getSetting(providerName, true)
                .filter(OAuthProviderSetting::enabled)
                .filter(found -> providersService.getGeneralSettings().enable())
                .orElseThrow(() -> new UnauthorizedException("OAuth login with '" + providerName + "' is not enabled"));
        JsonNode userInfo = userInfo(setting, accessToken(setting, code));
        // text treats a missing, JSON null or blank attribute as absent, so all three end in the
        // exception below.
        String username = text(userInfo, setting.usernameAttribute());
        if (username == null) {
            throw new UnauthorizedException("The OAuth user info has no " + setting.usernameAttribute());
        }
        // create runs only when no user of the name exists; the email passed to it is null when
        // that attribute is missing or blank.
        User user = usersService.findOptionalUser(username).orElseGet(() -> create(setting, username, text(userInfo, setting.emailAttribute())));
        // A user of the same name from another realm is refused; a user just created passes
        // because create sets realm OAUTH.
        if (user.getRealm() != Realm.OAUTH) {
            throw new UnauthorizedException("User " + username + " does not log in through OAuth");
        }
        if (user.getStatus() == UserStatus.DISABLED) {
            throw new UserDisabledException("User " + username + " is disabled");
        }
        // The user is read again after the last-login update, so the session principal carries the
        // record as stored after it, not the copy found before.
        usersService.updateLastLogin(user.getUsername(), ClockUtils.epochMillis(), remoteAddress);
        authenticationService.login(new UserPrincipal(usersService.findByUsername(user.getUsername())));
        log.info("User '{}' logged in through OAuth provider '{}'", user.getUsername(), setting.name());
    }

    private User create(OAuthProviderSetting setting, String username, String email) {
        // Without automatic creation an unknown name is refused as a user that does not exist.
        if (!setting.autoUserCreation()) {
            throw new UnauthorizedException("User " + username + " does not exist");
        }
        Map<String, CustomDatumSpec> customData = new LinkedHashMap<>();
        // The profile flag is stored as the text true or false.
        customData.put(BuiltInUserProperty.updatable_profile.name(),
                CustomDatumSpec.builder().value(String.valueOf(setting.allowUserToAccessProfile())).build());
        return usersService.createAnonymous(UserSpec.builder().username(username).email(email).realm(Realm.OAUTH).customData(customData).build(),
                false);
    }

    private String accessToken(OAuthProviderSetting setting, String code) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        // The OAuth code grant requires this to match the redirect URI used when the code was
        // issued.
        form.put("redirect_uri", providersService.getRedirectUri());
        form.put("client_id", setting.clientId());
        form.put("client_secret", setting.clientSecret());
        // Only the values are URL-encoded, the keys being fixed ASCII names; a null value goes out
        // empty, and a code a b/c goes out as a+b%2Fc.
        HttpRequest request = HttpRequest.newBuilder(URI.create(setting.tokenUrl()))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
                        .map(entry -> entry.getKey() + "=" + URLEncoder.encode(StringUtils.defaultString(entry.getValue()), StandardCharsets.UTF_8))
                        .collect(Collectors.joining("&"))))
                .build();
        // A 200 answer without a non-blank access_token still fails the login.
        String accessToken = text(send(setting, request), "access_token");
        if (accessToken == null) {
            throw new UnauthorizedException("The OAuth provider '" + setting.name() + "' answered no access token");
        }
        return accessToken;
    }

    private JsonNode userInfo(OAuthProviderSetting setting, String accessToken) {
        return send(setting, HttpRequest.newBuilder(URI.create(setting.apiUrl()))
                .header("Authorization", "Bearer " + accessToken)
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build());
    }

    private JsonNode send(OAuthProviderSetting setting, HttpRequest request) {
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new UnauthorizedException("The OAuth provider '" + setting.name() + "' could not be reached: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // further up still sees the interruption.
            Thread.currentThread().interrupt();
            throw new UnauthorizedException("OAuth login interrupted");
        }
        // Any status other than 200, even another 2xx, counts as a refusal; the body goes only to
        // the debug log, never into the exception message.
        if (response.statusCode() != 200) {
            log.debug("OAuth provider '{}' answered {} {}: {}", setting.name(), request.method(), request.uri(), response.body());
            throw new UnauthorizedException("The OAuth provider '" + setting.name() + "' refused the login (" + response.statusCode() + ")");
        }
        try {
            // A body that is not JSON fails the login here instead of reaching text.
            return JSON.readTree(response.body());
        } catch (IOException e) {
            throw new UnauthorizedException("The OAuth provider '" + setting.name() + "' answered no JSON");
        }
    }

    private static String text(JsonNode node, String field) {
        // A null field name reads as absent.
        JsonNode value = field == null ? null : node.get(field);
        // Numbers come back as their digits, 42 as "42"; objects and arrays have an empty asText
        // and so read as absent.
        return value == null || value.isNull() || StringUtils.isBlank(value.asText()) ? null : value.asText();
    }
}
