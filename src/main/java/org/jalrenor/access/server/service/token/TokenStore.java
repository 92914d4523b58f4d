/*
 * Keeps tokens in a concurrent map so several threads can save, look up and remove them without
 * locking. Lookup by id is a direct get, while lookup by reference or refresh token scans every
 * token and returns the first match.
 */
package org.jalrenor.access.server.service.token;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.service.db.TokenStorageService;
import org.springframework.stereotype.Component;

/**
 * The tokens the server honours, in memory and keyed by token id. A revoked token is removed.
 */
@Component
public class TokenStore implements TokenStorageService {

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    public void save(Token token) {
        tokens.put(token.getId(), token);
    }

    public Optional<Token> findById(String tokenId) {
        // ConcurrentHashMap rejects a null key, so a null id answers empty before get is called.
        return tokenId == null ? Optional.empty() : Optional.ofNullable(tokens.get(tokenId));
    }

    @Override
    public Optional<Token> findTokenById(String tokenId) {
        return findById(tokenId);
    }

    public Optional<Token> findByReferenceToken(String referenceToken) {
        // The argument must not be null; a token with no reference token just fails equals.
        return tokens.values().stream().filter(token -> referenceToken.equals(token.getReferenceToken())).findFirst();
    }

    public Optional<Token> findByRefreshToken(String refreshToken) {
        return tokens.values().stream().filter(token -> refreshToken.equals(token.getRefreshToken())).findFirst();
    }

    public Collection<Token> findAll() {
        // A live view: later saves and removes show through it.
        return tokens.values();
    }

    public boolean remove(String tokenId) {
        return tokens.remove(tokenId) != null;
    }

    /**
     * Records a use of the token.
     */
    public void touch(String tokenId, long now) {
        // Swaps in a copy with the new time atomically; an unknown or removed id stays absent.
        tokens.computeIfPresent(tokenId, (id, token) -> token.toBuilder().lastUsed(now).build());
    }
}
