package org.jalrenor.access.server.service.auth;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.config.immutable.AccessConfiguration;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.stereotype.Service;

/**
 * The login realms a service has enabled here, and the two API-key switches of the configuration
 * (security.authentication). Realms are kept by their lower-case names (see {@link Realm#getName()}),
 * in the order they were enabled; none is enabled at start.
 */
@Service
public class UserLoginService {

    private final AccessInternalConfigurationService configurationService;
    private final Set<String> enabledRealms = new LinkedHashSet<>();

    public UserLoginService(AccessInternalConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    public synchronized List<String> getEnabledRealms() {
        return List.copyOf(enabledRealms);
    }

    /**
     * @return the enabled realms
     * @throws BadRequestException for a name that is no realm
     */
    public synchronized List<String> enableRealm(String realm) {
        enabledRealms.add(toRealm(realm).getName());
        return getEnabledRealms();
    }

    /**
     * @return the enabled realms
     * @throws BadRequestException for a name that is no realm
     */
    public synchronized List<String> disableRealm(String realm) {
        enabledRealms.remove(toRealm(realm).getName());
        return getEnabledRealms();
    }

    public boolean getDisableApiKeyCreation() {
        return Boolean.TRUE.equals(authentication().getDisableApiKeyCreation());
    }

    public void setDisableApiKeyCreation(boolean disableApiKeyCreation) {
        authentication().setDisableApiKeyCreation(disableApiKeyCreation);
    }

    /**
     * True when API keys no longer authenticate.
     */
    public boolean getDisableApiKeyAuthentication() {
        return Boolean.TRUE.equals(authentication().getDisableApiKeyAuthentication());
    }

    public void setDisableApiKeyAuthentication(boolean disableApiKeyAuthentication) {
        authentication().setDisableApiKeyAuthentication(disableApiKeyAuthentication);
    }

    private AccessConfiguration.Authentication authentication() {
        return configurationService.getConfiguration().getSecurity().getAuthentication();
    }

    private static Realm toRealm(String realm) {
        for (Realm known : Realm.values()) {
            if (known.getName().equalsIgnoreCase(realm)) {
                return known;
            }
        }
        throw new BadRequestException("Unknown realm: " + realm);
    }
}
