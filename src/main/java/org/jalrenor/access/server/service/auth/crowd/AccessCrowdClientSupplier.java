package org.jalrenor.access.server.service.auth.crowd;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.security.CryptoService;
import org.springframework.stereotype.Component;

/**
 * Makes Crowd clients: one for any setting, and the one of the stored setting, which
 * {@link CrowdService} hands over whenever it changes.
 */
@Component
public class AccessCrowdClientSupplier {

    /**
     * The name of the cookie that carries a Crowd SSO token, unless the setting names another.
     */
    public static final String DEFAULT_COOKIE_NAME = "crowd.token_key";

    private final CryptoService cryptoService;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final AtomicReference<CrowdSetting> setting = new AtomicReference<>();

    public AccessCrowdClientSupplier(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    /**
     * A client that calls the setting's server as its application; the password may be encrypted.
     */
    public CrowdRestClient newClient(CrowdSetting crowdSetting) {
        return new CrowdRestClient(httpClient, crowdSetting.getServerUrl(), crowdSetting.getApplicationName(),
                cryptoService.decryptIfNeeded(crowdSetting.getPassword()));
    }

    /**
     * The client of the stored setting, when the integration is enabled.
     */
    public Optional<CrowdRestClient> getClient() {
        return Optional.ofNullable(setting.get()).filter(CrowdSetting::isEnable).map(this::newClient);
    }

    /**
     * The cookie of the SSO token: the stored setting's custom name, or the default.
     */
    public String getCookieName() {
        return Optional.ofNullable(setting.get()).map(CrowdSetting::getCustomCookieTokenKey)
                .filter(StringUtils::isNotBlank).orElse(DEFAULT_COOKIE_NAME);
    }

    void update(CrowdSetting crowdSetting) {
        setting.set(crowdSetting);
    }
}
