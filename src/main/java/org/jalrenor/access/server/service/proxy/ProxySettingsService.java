package org.jalrenor.access.server.service.proxy;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.ProxySetting;
import org.jalrenor.access.server.startup.EncryptionWrapperService;
import org.springframework.stereotype.Service;

/**
 * The outbound proxies, kept in memory by key, their passwords encrypted. At most one proxy is the
 * platform default: making one the default clears the flag on the others.
 */
@Service
public class ProxySettingsService {

    private final Map<String, ProxySetting> proxies = new ConcurrentHashMap<>();
    private final EncryptionWrapperService encryptionWrapperService;

    public ProxySettingsService(EncryptionWrapperService encryptionWrapperService) {
        this.encryptionWrapperService = encryptionWrapperService;
    }

    /**
     * @throws ClientErrorException (409) when a proxy has the key
     */
    public synchronized void create(ProxySetting setting) {
        validate(setting);
        if (proxies.containsKey(setting.getKey())) {
            throw new ClientErrorException("Proxy '" + setting.getKey() + "' already exists", Response.Status.CONFLICT);
        }
        save(setting.toBuilder().password(encrypt(setting.getPassword())).build());
    }

    /**
     * Replaces the proxy of this key with the setting (stored under this key); a setting without a
     * password keeps the stored one.
     *
     * @throws NotFoundException when there is no such proxy
     */
    public synchronized void update(String key, ProxySetting setting) {
        ProxySetting stored = proxies.get(key);
        if (stored == null) {
            throw new NotFoundException("Proxy configuration not found for key: " + key);
        }
        ProxySetting updated = setting.toBuilder().key(key)
                .password(setting.getPassword() == null ? stored.getPassword() : encrypt(setting.getPassword()))
                .build();
        validate(updated);
        save(updated);
    }

    /**
     * Every proxy, by key.
     *
     * @param withPassword with the password in clear, else without it
     */
    public List<ProxySetting> getAllProxies(boolean withPassword) {
        return proxies.values().stream()
                .sorted(Comparator.comparing(ProxySetting::getKey))
                .map(proxy -> reveal(proxy, withPassword))
                .toList();
    }

    /**
     * @param withPassword with the password in clear, else without it
     * @return the proxy, or null when there is none of this key
     */
    public ProxySetting getProxySetting(String key, boolean withPassword) {
        ProxySetting proxy = key == null ? null : proxies.get(key);
        return proxy == null ? null : reveal(proxy, withPassword);
    }

    /**
     * Removes the proxies of these keys; unknown keys are passed over.
     */
    public synchronized void delete(List<String> keys) {
        keys.forEach(proxies::remove);
    }

    public List<String> getProxyKeys() {
        return proxies.keySet().stream().sorted().toList();
    }

    private void save(ProxySetting setting) {
        if (setting.isPlatformDefault()) {
            proxies.replaceAll((key, proxy) -> proxy.isPlatformDefault() ? proxy.toBuilder().platformDefault(false).build() : proxy);
        }
        proxies.put(setting.getKey(), setting);
    }

    private static void validate(ProxySetting setting) {
        if (StringUtils.isBlank(setting.getKey())) {
            throw new BadRequestException("Proxy key is required");
        }
        if (StringUtils.isBlank(setting.getHost())) {
            throw new BadRequestException("Proxy host is required");
        }
        if (setting.getPort() < 1 || setting.getPort() > 65535) {
            throw new BadRequestException("Proxy port must be between 1 and 65535");
        }
    }

    private String encrypt(String password) {
        return password == null ? null : encryptionWrapperService.getMasterEncryptionWrapper().encryptIfNeeded(password);
    }

    private ProxySetting reveal(ProxySetting proxy, boolean withPassword) {
        String password = withPassword
                ? encryptionWrapperService.getMasterEncryptionWrapper().decryptIfNeeded(proxy.getPassword()).getDecryptedData()
                : null;
        return proxy.toBuilder().password(password).build();
    }
}
