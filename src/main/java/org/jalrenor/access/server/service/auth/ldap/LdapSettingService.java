package org.jalrenor.access.server.service.auth.ldap;

import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.LdapSetting;
import org.jalrenor.access.server.security.authentication.TestConnectionException;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.access.server.service.security.EncryptedSecretsStore;
import org.springframework.stereotype.Service;

/**
 * The LDAP settings, kept in memory in their order (users log in through the first enabled setting
 * whose directory accepts them), with the manager passwords encrypted (unless the stored secrets
 * are decrypted, {@link CryptoService#decryptSystem()}). The test password of a setting is not kept.
 */
@Slf4j
@Service
public class LdapSettingService implements EncryptedSecretsStore {

    private final Map<String, LdapSetting> settings = new LinkedHashMap<>();
    private final CryptoService cryptoService;

    public LdapSettingService(CryptoService cryptoService) {
        this.cryptoService = cryptoService;
    }

    public synchronized Collection<LdapSetting> list() {
        return List.copyOf(settings.values());
    }

    public synchronized Optional<LdapSetting> get(String key) {
        return Optional.ofNullable(key == null ? null : settings.get(key));
    }

    /**
     * @throws ClientErrorException 409 when a setting of the key exists
     */
    public synchronized void create(LdapSetting ldapSetting) {
        if (StringUtils.isBlank(ldapSetting.getKey())) {
            throw new BadRequestException("LDAP setting key is required");
        }
        if (settings.containsKey(ldapSetting.getKey())) {
            throw new ClientErrorException("LDAP setting '" + ldapSetting.getKey() + "' already exists", Response.Status.CONFLICT);
        }
        settings.put(ldapSetting.getKey(), toStored(ldapSetting));
        log.info("Created LDAP setting '{}'", ldapSetting.getKey());
    }

    /**
     * @throws NotFoundException when there is no setting of the key
     */
    public synchronized void replace(LdapSetting ldapSetting) {
        if (ldapSetting.getKey() == null || !settings.containsKey(ldapSetting.getKey())) {
            throw new NotFoundException("LDAP setting not found. key: " + ldapSetting.getKey());
        }
        settings.put(ldapSetting.getKey(), toStored(ldapSetting));
    }

    /**
     * @throws NotFoundException when there is no setting of the key
     */
    public synchronized void delete(String key) {
        if (key == null || settings.remove(key) == null) {
            throw new NotFoundException("LDAP setting not found. key: " + key);
        }
    }

    /**
     * Puts the settings of the keys first, in the keys' order; unknown keys are passed over.
     */
    public synchronized void reorder(List<String> keys) {
        Map<String, LdapSetting> reordered = new LinkedHashMap<>();
        keys.stream().filter(settings::containsKey).forEach(key -> reordered.put(key, settings.get(key)));
        reordered.putAll(settings);
        settings.clear();
        settings.putAll(reordered);
    }

    /**
     * Binds to the setting's directory as its manager (anonymously without a manager DN) and, when
     * the setting names a test user, as that user with the test password.
     *
     * @throws org.springframework.ldap.NamingException when the directory cannot be reached or
     *                                                  refuses the manager
     * @throws TestConnectionException                  when the test user is not found or refused
     */
    public void testConnection(LdapSetting ldapSetting) {
        LdapDirectory directory = directory(ldapSetting);
        directory.bindManager();
        if (StringUtils.isNotBlank(ldapSetting.getTestUsername())
                && directory.authenticate(ldapSetting.getTestUsername(), ldapSetting.getTestPassword()).isEmpty()) {
            throw new TestConnectionException("LDAP test user '" + ldapSetting.getTestUsername() + "' was not found or not authenticated");
        }
    }

    /**
     * The enabled settings, in their order.
     */
    List<LdapSetting> listEnabled() {
        return list().stream().filter(LdapSetting::isEnabled).toList();
    }

    /**
     * The directory of the setting; its manager password may be encrypted.
     */
    LdapDirectory directory(LdapSetting ldapSetting) {
        String password = ldapSetting.getSearch() == null ? null : cryptoService.decryptIfNeeded(ldapSetting.getSearch().getManagerPassword());
        return new LdapDirectory(ldapSetting, password);
    }

    @Override
    public synchronized void updateSecrets(UnaryOperator<String> update) {
        settings.replaceAll((key, setting) -> setting.getSearch() == null ? setting : setting.toBuilder()
                .search(setting.getSearch().toBuilder().managerPassword(update.apply(setting.getSearch().getManagerPassword())).build())
                .build());
    }

    private LdapSetting toStored(LdapSetting ldapSetting) {
        LdapSetting.LdapSettingBuilder stored = ldapSetting.toBuilder().testPassword(null);
        if (ldapSetting.getSearch() != null) {
            stored.search(ldapSetting.getSearch().toBuilder()
                    .managerPassword(cryptoService.encryptIfNeeded(ldapSetting.getSearch().getManagerPassword())).build());
        }
        return stored.build();
    }
}
