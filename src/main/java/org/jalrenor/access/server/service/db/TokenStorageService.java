package org.jalrenor.access.server.service.db;

import java.util.Optional;

import org.jalrenor.access.server.model.Token;

/**
 * The stored tokens: a revoked token is no longer found.
 */
public interface TokenStorageService {

    Optional<Token> findTokenById(String tokenId);
}
