package org.jalrenor.access.server.service.token;

import java.util.List;
import java.util.Optional;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.TokensWithPaging;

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
     * An identity token of the logged-in user: a reference token with the user scope, which does
     * not expire.
     */
    TokenResponseModel createIdentityToken(String description);

    /**
     * A token of the logged-in user; an admin reaches every token.
     */
    Optional<Token> getUserTokenById(String tokenId);

    /**
     * @throws org.jalrenor.access.server.exception.TokenNotFoundException when the logged-in user has no such token
     */
    void revokeUserTokenById(String tokenId);

    /**
     * Revokes a token issued to a user.
     *
     * @param callerTokensOnly revoke only a token of the logged-in user
     * @throws org.jalrenor.access.server.exception.TokenNotFoundException when there is no such user token
     */
    void revokeUserTokenById(String tokenId, boolean callerTokensOnly);

    /**
     * The tokens the logged-in user may see (all of them for an admin) that match the filters.
     */
    List<Token> getTokensWithFilters(TokenSearchFilters filters);

    /**
     * A page of the tokens issued to users that match the filter, after its cursor; the callers
     * check who may see them.
     */
    TokensWithPaging searchUserTokensWithCursor(TokenSearchFilter filter);

    /**
     * The tokens of these ids; ids of no token are passed over.
     */
    List<Token> getTokensByID(List<String> tokenIds);

    /**
     * Revokes the tokens of these ids; ids of no token are passed over.
     */
    void deleteTokensByIds(List<String> tokenIds);

    /**
     * Revokes the token with this access or reference token value and returns its id.
     */
    String revokeAccessOrReferenceToken(String tokenValue);

    /**
     * The token endpoint of services: a client_credentials grant makes a token for the request's
     * username (the whole subject; the caller's own when blank), owned by the caller; a
     * refresh_token grant replaces the token of the refresh token.
     *
     * @param callerTokensOnly refresh only the logged-in user's tokens
     */
    TokenResponseModel createOrRefreshToken(TokenRequestEntityModel request, boolean callerTokensOnly);

    boolean tokenExists(String tokenId);

    /**
     * @param callerTokensOnly revoke only a token of the logged-in user
     * @throws org.jalrenor.access.server.exception.TokenNotFoundException when there is no such token
     */
    void revokeTokenById(String tokenId, boolean callerTokensOnly);

    /**
     * Revokes the token with this access, refresh or reference token value.
     *
     * @throws org.jalrenor.access.server.exception.TokenNotFoundException when there is no such token
     */
    void revokeToken(String tokenValue);

    /**
     * The tokens issued by the token endpoint to this owner (a principal's formatted name).
     */
    List<Token> getTokensByOwner(String owner);

    List<Token> getTokensBySubject(String subject);

    /**
     * Revokes every token of the user.
     */
    void deleteTokensByUsername(String username);

    /**
     * Revokes every token of the user whose scope holds this entry.
     */
    void deleteTokensUsernameAndScope(String username, String scope);
}
