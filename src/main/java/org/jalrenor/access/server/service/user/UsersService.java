package org.jalrenor.access.server.service.user;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.model.User;
import org.springframework.stereotype.Service;

/**
 * The users, kept in memory and keyed by lower-cased name.
 */
@Service
public class UsersService {

    private final Map<String, User> users = new ConcurrentHashMap<>();

    public Optional<User> findOptionalUser(String username) {
        return username == null ? Optional.empty() : Optional.ofNullable(users.get(username.toLowerCase()));
    }

    public boolean isEmpty() {
        return users.isEmpty();
    }

    /**
     * Stores the user, replacing one of the same name.
     */
    public User save(User user) {
        users.put(user.getUsername().toLowerCase(), user);
        return user;
    }
}
