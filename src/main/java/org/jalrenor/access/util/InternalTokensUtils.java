package org.jalrenor.access.util;

import java.util.function.Predicate;

import org.jalrenor.access.server.model.Token;

public final class InternalTokensUtils {

    /**
     * Scopes of the tokens the server issues for its own use.
     */
    private static final String INTERNAL_SCOPE_PREFIX = "internal:";

    /**
     * Keeps tokens that are not the server's internal ones.
     */
    public static final Predicate<Token> isNotInternalTokenFilter = token -> token.getPayload() == null
            || TokenScopeUtils.scopeToList(token.getPayload().getScope()).stream().noneMatch(scope -> scope.startsWith(INTERNAL_SCOPE_PREFIX));

    private InternalTokensUtils() {
    }
}
