/*
 * Keeps Vault connections in a map by key and tests them over Vault's HTTP API. Saving and testing
 * both first fill the secrets the caller left out from the connection stored under the same key,
 * then validate the result. A save then encrypts the secrets and stores the connection. A test
 * decrypts them, gets a token (the AppRole login, or the stored token itself), and checks that
 * token with a lookup-self request. Every failure of a test is returned as a
 * VaultTestConnectionResult status, not thrown.
 */
package org.jalrenor.access.server.service.secrets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.secrets.VaultConfigurationWrapper.AuthMethod;
import org.jalrenor.access.server.service.secrets.VaultTestConnectionResult.Status;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.jalrenor.access.server.startup.EncryptionWrapperService.EncryptionWrapper;
import org.springframework.stereotype.Service;

/**
 * The Vault connections, kept in memory by key with their secrets encrypted, and the connection
 * test: the login (an AppRole login, or the token as it is) and a look-up of the token it gives,
 * through Vault's HTTP API.
 */
@Slf4j
@Service
public class VaultService {

    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * Answers with these codes become AUTHENTICATION_FAILED; any other non-200 code becomes
     * UNEXPECTED_ERROR.
     */
    private static final int[] REFUSED = {400, 401, 403};

    /**
     * Nothing in this class persists the map. A ConcurrentHashMap lets getConfigs and deleteConfig
     * run without the lock that saveConfig holds.
     */
    private final Map<String, VaultConfigurationWrapper> configs = new ConcurrentHashMap<>();
    private final EncryptionWrapperService encryptionWrapperService;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    private final ObjectMapper json = new ObjectMapper();

    public VaultService(EncryptionWrapperService encryptionWrapperService) {
        this.encryptionWrapperService = encryptionWrapperService;
    }

    /**
     * Every connection, by key, with its secrets encrypted.
     */
    public List<VaultConfigurationWrapper> getConfigs() {
        // Sorted by key, so the order is stable even though the map has none.
        return configs.values().stream().sorted(Comparator.comparing(VaultConfigurationWrapper::getKey)).toList();
    }

    /**
     * Stores the connection under its key. A secret left out keeps the one stored under the key.
     *
     * @return the connection as stored, its secrets encrypted
     * @throws BadRequestException for a connection that lacks what its login needs
     */
    public synchronized VaultConfigurationWrapper saveConfig(VaultConfigurationWrapper config) {
        // Checked first because withStoredSecrets looks the stored connection up by this key.
        if (StringUtils.isBlank(config.getKey())) {
            throw new BadRequestException("Vault configuration key is required");
        }
        // Merging before validation lets a client resend a TOKEN connection without its token: the
        // stored one fills the gap and passes the blank check.
        VaultConfigurationWrapper merged = withStoredSecrets(config);
        String invalid = invalidReason(merged);
        if (invalid != null) {
            throw new BadRequestException(invalid);
        }
        EncryptionWrapper encryption = encryptionWrapperService.getMasterEncryptionWrapper();
        VaultConfigurationWrapper stored = merged.toBuilder()
                .url(StringUtils.removeEnd(merged.getUrl().trim(), "/"))
                .token(merged.getToken() == null ? null : encryption.encryptIfNeeded(merged.getToken()))
                .secretId(merged.getSecretId() == null ? null : encryption.encryptIfNeeded(merged.getSecretId()))
                .build();
        // This replaces any connection with the same key. synchronized keeps two saves of one key
        // from merging against each other's half-written state.
        configs.put(stored.getKey(), stored);
        return stored;
    }

    /**
     * @throws NotFoundException when there is no connection of this key
     */
    public void deleteConfig(String key) {
        // The null check comes first because ConcurrentHashMap.remove(null) throws a
        // NullPointerException.
        if (key == null || configs.remove(key) == null) {
            throw new NotFoundException("Vault configuration not found: " + key);
        }
    }

    /**
     * Logs in to the Vault server of the connection (with the stored secrets for those it leaves
     * out) and looks up the token.
     */
    public VaultTestConnectionResult testConfig(VaultConfigurationWrapper config) {
        if (config == null) {
            return new VaultTestConnectionResult(Status.INVALID_CONFIGURATION, "A Vault configuration is required");
        }
        // The merged connection is only used for this test and is never stored.
        VaultConfigurationWrapper merged = withStoredSecrets(config);
        String invalid = invalidReason(merged);
        if (invalid != null) {
            return new VaultTestConnectionResult(Status.INVALID_CONFIGURATION, invalid);
        }
        // The URL is normalised the same way saveConfig stores it.
        String url = StringUtils.removeEnd(merged.getUrl().trim(), "/");
        try {
            String token;
            if (merged.getAuthMethod() == AuthMethod.APP_ROLE) {
                String body = json.writeValueAsString(Map.of("role_id", merged.getRoleId(), "secret_id", decrypt(merged.getSecretId())));
                HttpResponse<String> login = send(merged, HttpRequest.newBuilder(URI.create(url + "/v1/auth/approle/login"))
                        .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json"));
                if (login.statusCode() != 200) {
                    return failure(login, "AppRole login");
                }
                // asText(null) gives null when the answer lacks auth.client_token, which leads to
                // the UNEXPECTED_ERROR below.
                token = json.readTree(login.body()).path("auth").path("client_token").asText(null);
                if (token == null) {
                    return new VaultTestConnectionResult(Status.UNEXPECTED_ERROR, "The AppRole login gave no token");
                }
            } else {
                // A token connection skips the login and checks its own token.
                token = decrypt(merged.getToken());
            }
            // lookup-self succeeds only for a token Vault accepts, so a 200 here proves both
            // reachability and valid credentials.
            HttpResponse<String> lookup = send(merged, HttpRequest.newBuilder(URI.create(url + "/v1/auth/token/lookup-self"))
                    .GET().header("X-Vault-Token", token));
            if (lookup.statusCode() != 200) {
                return failure(lookup, "Token look-up");
            }
            JsonNode data = json.readTree(lookup.body()).path("data");
            // The token's display_name is only logged; the rest of the look-up answer is not used.
            log.debug("Vault connection {} works, token of {}", merged.getKey(), data.path("display_name").asText());
            return new VaultTestConnectionResult(Status.SUCCESS, null);
        } catch (IllegalArgumentException e) {
            return new VaultTestConnectionResult(Status.INVALID_CONFIGURATION, e.getMessage());
        } catch (IOException e) {
            log.debug("Vault server of {} not reached", merged.getKey(), e);
            return new VaultTestConnectionResult(Status.CONNECTION_FAILED, "Could not reach " + url + ": " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            return new VaultTestConnectionResult(Status.UNEXPECTED_ERROR, "Interrupted");
        }
    }

    private HttpResponse<String> send(VaultConfigurationWrapper config, HttpRequest.Builder request) throws IOException, InterruptedException {
        // Both the login and the look-up go through here, so the namespace header reaches both
        // requests.
        if (StringUtils.isNotBlank(config.getNamespace())) {
            request.header("X-Vault-Namespace", config.getNamespace());
        }
        // The 10-second limit applies to the whole request here, in addition to the client's
        // connect timeout.
        return httpClient.send(request.timeout(TIMEOUT).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static VaultTestConnectionResult failure(HttpResponse<String> response, String step) {
        // For example, a 403 from the login gives "AppRole login refused (403)", while a 500 gives
        // "AppRole login answered 500".
        for (int refused : REFUSED) {
            if (response.statusCode() == refused) {
                return new VaultTestConnectionResult(Status.AUTHENTICATION_FAILED, step + " refused (" + response.statusCode() + ")");
            }
        }
        return new VaultTestConnectionResult(Status.UNEXPECTED_ERROR, step + " answered " + response.statusCode());
    }

    private VaultConfigurationWrapper withStoredSecrets(VaultConfigurationWrapper config) {
        // A null key skips the look-up, since ConcurrentHashMap.get(null) would throw.
        VaultConfigurationWrapper stored = config.getKey() == null ? null : configs.get(config.getKey());
        if (stored == null) {
            return config;
        }
        // Only a null secret is replaced: an empty token stays empty and then fails the blank
        // check. The URL, role id and other fields always come from the request.
        return config.toBuilder()
                .token(config.getToken() == null ? stored.getToken() : config.getToken())
                .secretId(config.getSecretId() == null ? stored.getSecretId() : config.getSecretId())
                .build();
    }

    /**
     * What the connection lacks, or null.
     */
    private static String invalidReason(VaultConfigurationWrapper config) {
        URI url;
        try {
            // A URL with invalid syntax becomes null and gets the same message as a missing one.
            url = config.getUrl() == null ? null : URI.create(config.getUrl().trim());
        } catch (IllegalArgumentException e) {
            url = null;
        }
        if (url == null || url.getHost() == null || !("http".equalsIgnoreCase(url.getScheme()) || "https".equalsIgnoreCase(url.getScheme()))) {
            return "An http(s) URL of the Vault server is required";
        }
        // The checks run in order and only the first failure is reported.
        if (config.getAuthMethod() == null) {
            return "auth_method (TOKEN or APP_ROLE) is required";
        }
        if (config.getAuthMethod() == AuthMethod.TOKEN && StringUtils.isBlank(config.getToken())) {
            return "A token is required";
        }
        if (config.getAuthMethod() == AuthMethod.APP_ROLE && (StringUtils.isBlank(config.getRoleId()) || StringUtils.isBlank(config.getSecretId()))) {
            return "role_id and secret_id are required";
        }
        return null;
    }

    /**
     * This is the counterpart of encryptIfNeeded in saveConfig, using the same master wrapper.
     */
    private String decrypt(String value) {
        return encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(value).getDecryptedData();
    }
}
