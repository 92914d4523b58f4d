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
}
