package org.jalrenor.access.server.service.auth.crowd;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.CrowdGroup;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.security.authentication.TestConnectionException;
import org.jalrenor.access.server.service.auth.crowd.CrowdRestClient.CrowdClientException;
import org.jalrenor.access.server.service.auth.crowd.CrowdRestClient.Reason;
import org.jalrenor.access.server.service.group.GroupSpec;
import org.jalrenor.access.server.service.group.GroupsService;
import org.jalrenor.access.server.service.security.CryptoService;
import org.jalrenor.access.server.service.security.EncryptedSecretsStore;
import org.springframework.stereotype.Service;

/**
 * The Crowd integration: its setting, kept in memory with the application password encrypted
 * (unless the stored secrets are decrypted, {@link CryptoService#decryptSystem()}), and the calls to
 * the Crowd server (groups of a user, group import, password check).
 */
@Slf4j
@Service
public class CrowdService implements EncryptedSecretsStore {

    /**
     * The setting when none is stored: the integration is disabled.
     */
    public static final CrowdSetting DEFAULT_SETTING = CrowdSetting.builder().enable(false).build();

    private final AtomicReference<CrowdSetting> setting = new AtomicReference<>();
    private final CryptoService cryptoService;
    private final AccessCrowdClientSupplier clientSupplier;
    private final GroupsService groupsService;

    public CrowdService(CryptoService cryptoService, AccessCrowdClientSupplier clientSupplier, GroupsService groupsService) {
        this.cryptoService = cryptoService;
        this.clientSupplier = clientSupplier;
        this.groupsService = groupsService;
    }

    /**
     * The stored setting; its password is encrypted unless the stored secrets are decrypted.
     */
    public Optional<CrowdSetting> getCrowdSetting() {
        return Optional.ofNullable(setting.get());
    }

    /**
     * Stores the setting, with its password encrypted, in place of the stored one.
     */
    public void upsertCrowdSetting(CrowdSetting crowdSetting) {
        CrowdSetting stored = crowdSetting.toBuilder().password(cryptoService.encryptIfNeeded(crowdSetting.getPassword())).build();
        setting.set(stored);
        clientSupplier.update(stored);
    }

    public boolean isEnabled() {
        return getCrowdSetting().map(CrowdSetting::isEnable).orElse(false);
    }

    @Override
    public void updateSecrets(UnaryOperator<String> update) {
        CrowdSetting updated = setting.updateAndGet(current -> current == null ? null : current.toBuilder().password(update.apply(current.getPassword())).build());
        if (updated != null) {
            clientSupplier.update(updated);
        }
    }

    /**
     * The Crowd groups of the user, asked from the server of the given setting, each marked when a
     * group of its name exists here.
     *
     * @throws NotFoundException   when Crowd does not know the user
     * @throws BadRequestException when the Crowd server cannot be asked
     */
    public List<CrowdGroup> searchGroups(String username, CrowdSetting crowdSetting) {
        if (crowdSetting == null) {
            throw new BadRequestException("Crowd setting is required");
        }
        try {
            return clientSupplier.newClient(crowdSetting).getGroupsOfUser(username).stream()
                    .map(group -> CrowdGroup.builder().groupName(group.name()).description(group.description())
                            .existsInArtifactory(groupsService.allExist(List.of(group.name()))).build())
                    .toList();
        } catch (CrowdClientException e) {
            if (e.getReason() == Reason.USER_NOT_FOUND) {
                throw new NotFoundException("User '" + username + "' was not found in Crowd");
            }
            throw new BadRequestException("Could not get the groups of '" + username + "' from Crowd: " + e.getMessage());
        }
    }

    /**
     * Creates the groups that do not exist here yet, of realm crowd.
     */
    public void importCrowdGroup(List<CrowdGroup> crowdGroups) {
        crowdGroups.stream()
                .filter(group -> !groupsService.allExist(List.of(group.groupName())))
                .forEach(group -> {
                    groupsService.createGroupWithUsers(GroupSpec.builder().name(group.groupName()).description(group.description())
                            .realm(Realm.CROWD).build(), null);
                    log.info("Imported Crowd group '{}'", group.groupName());
                });
    }

    /**
     * Checks that the setting's server answers its application.
     *
     * @throws TestConnectionException otherwise
     */
    public void testConnection(CrowdSetting crowdSetting) {
        if (crowdSetting == null) {
            throw new TestConnectionException("Crowd setting is required");
        }
        try {
            clientSupplier.newClient(crowdSetting).searchGroups(1);
        } catch (CrowdClientException e) {
            throw new TestConnectionException(e.getMessage());
        }
    }

    /**
     * Whether the Crowd server of the stored, enabled setting accepts the user's password; false
     * when the integration is disabled or the server cannot be asked.
     */
    public boolean authenticate(String username, String password) {
        Optional<CrowdRestClient> client = clientSupplier.getClient();
        if (client.isEmpty()) {
            return false;
        }
        try {
            client.get().authenticateUser(username, password);
            return true;
        } catch (CrowdClientException e) {
            log.debug("Crowd refused user '{}': {}", username, e.getMessage());
            return false;
        }
    }

    /**
     * The names of the user's Crowd groups, asked with the client, that exist here.
     */
    List<String> getExistingGroupsOfUser(CrowdRestClient client, String username) {
        return client.getGroupsOfUser(username).stream().map(CrowdRestClient.Group::name)
                .filter(name -> groupsService.allExist(List.of(name))).toList();
    }
}
