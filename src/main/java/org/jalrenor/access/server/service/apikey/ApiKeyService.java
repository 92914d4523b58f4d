package org.jalrenor.access.server.service.apikey;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.access.server.model.CustomData;
import org.jalrenor.access.server.model.CustomDatum;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.user.UsersService;
import org.springframework.stereotype.Service;

/**
 * The users' API keys, kept as a sensitive value in each user's custom data. A key is "AKC"
 * followed by 70 letters and digits, so that it is told apart from a password.
 */
@Service
public class ApiKeyService {

    private static final String PREFIX = "AKC";
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int LENGTH = 70;

    private final UsersService usersService;
    private final UserLoginService userLoginService;
    private final SecureRandom random = new SecureRandom();

    public ApiKeyService(UsersService usersService, UserLoginService userLoginService) {
        this.usersService = usersService;
        this.userLoginService = userLoginService;
    }

    /**
     * The user's key, null when the user has none.
     */
    public String getApiKey(String username) {
        CustomDatum apiKey = usersService.findByUsername(username).getCustomData().get(AuthenticationService.API_KEY);
        return apiKey == null ? null : apiKey.getValue();
    }

    public boolean isApiKeyCreationBlocked() {
        return userLoginService.getDisableApiKeyCreation();
    }

    /**
     * Gives the user a new key, replacing the one the user had.
     */
    public String upsertApiKey(String username) {
        StringBuilder apiKey = new StringBuilder(PREFIX);
        for (int i = 0; i < LENGTH; i++) {
            apiKey.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        update(usersService.findByUsername(username), apiKey.toString());
        return apiKey.toString();
    }

    public void revokeApiKey(String username) {
        update(usersService.findByUsername(username), null);
    }

    /**
     * Stores the key in the user's custom data; null removes it.
     */
    private void update(User user, String apiKey) {
        Map<String, CustomDatum> data = new LinkedHashMap<>(user.getCustomData().toMap());
        data.remove(AuthenticationService.API_KEY);
        if (apiKey != null) {
            data.put(AuthenticationService.API_KEY, new CustomDatum(apiKey, true, false));
        }
        usersService.save(user.toBuilder().customData(new CustomData(data)).build());
    }
}
