package org.jalrenor.access.server.service.token;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;

/**
 * Issues, lists and revokes the server's access tokens.
 */
public interface TokenService {

    /**
     * Signs and stores a token made from the spec.
     */
    CreatedSignedToken createToken(TokenSpec tokenSpec);

    /**
     * Creates a token for the logged-in user (or, for an admin, for the user named in the
     * request), or refreshes one with a refresh_token grant.
     */
    TokenResponseModel createOrRefreshUserToken(TokenRequestEntityModel request);

    /**
     * A token of the logged-in user; an admin reaches every token.
     */
    Optional<Token> getUserTokenById(String tokenId);

    /**
     * @throws org.jalrenor.access.server.exception.TokenNotFoundException when the logged-in user has no such token
     */
    void revokeUserTokenById(String tokenId);

    /**
     * The tokens the logged-in user may see (all of them for an admin) that match the filters.
     */
    List<Token> getTokensWithFilters(TokenSearchFilters filters);

    /**
     * Revokes the token with this access or reference token value and returns its id.
     */
    String revokeAccessOrReferenceToken(String tokenValue);
}
