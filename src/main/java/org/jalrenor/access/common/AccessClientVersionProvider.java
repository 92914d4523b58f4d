package org.jalrenor.access.common;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * The version of the client library that sent the current request. Clients do not tell it to this
 * server, so it is unknown, and every client counts as current.
 */
@Component
public class AccessClientVersionProvider {

    public Optional<String> getClientVersion() {
        return Optional.empty();
    }

    /**
     * Whether the client's version is known and its major version is below the given one.
     */
    public boolean isClientOlderThan(int majorVersion) {
        return getClientVersion().map(version -> Integer.parseInt(version.split("\\.")[0]) < majorVersion).orElse(false);
    }
}
