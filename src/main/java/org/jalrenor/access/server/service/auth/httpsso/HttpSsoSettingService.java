package org.jalrenor.access.server.service.auth.httpsso;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jalrenor.access.server.model.authentication.HttpSsoSetting;
import org.springframework.stereotype.Service;

/**
 * The HTTP SSO setting, kept in memory; none until one is stored.
 */
@Service
public class HttpSsoSettingService {

    /**
     * What the setting reads as while none is stored: off.
     */
    public static final HttpSsoSetting DEFAULT = HttpSsoSetting.builder().build();

    private final AtomicReference<HttpSsoSetting> setting = new AtomicReference<>();

    public Optional<HttpSsoSetting> getHttpSsoSettings() {
        return Optional.ofNullable(setting.get());
    }

    /**
     * Stores the setting in place of the current one.
     */
    public void upsertHttpSsoSettings(HttpSsoSetting httpSsoSetting) {
        setting.set(httpSsoSetting);
    }
}
