/*
 * Builds the token response from a created token and a token type. The signed value, scope,
 * username and lifetime come straight from the parsed access token, and the description and
 * project key come from the spec the token was made from. It returns null only when both arguments
 * are null; with a null token the response carries just the type.
 */
package org.jalrenor.access.server.service.token;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.token.JwtAccessToken;

/**
 * Maps an issued token to the token response: the signed value, its lifetime in seconds (null for
 * a token that does not expire), its refresh and reference tokens, scope and user, and the spec's
 * description and project.
 */
public class TokenResponseModelMapperImpl implements TokenResponseModelMapper {

    @Override
    public TokenResponseModel fromCreatedSignedToken(CreatedSignedToken createdSignedToken, String tokenType) {
        if ( createdSignedToken == null && tokenType == null ) {
            return null;
        }

        TokenResponseModel.TokenResponseModelBuilder tokenResponseModel = TokenResponseModel.builder();

        if ( createdSignedToken != null ) {
            JwtAccessToken accessToken = createdSignedToken.getAccessToken();
            if ( accessToken != null ) {
                tokenResponseModel.accessToken( accessToken.getTokenValue() );
                // Scope entries are joined with single spaces, so [a, b] becomes "a b".
                tokenResponseModel.scope( accessToken.getScope() == null ? null : String.join( " ", accessToken.getScope() ) );
                tokenResponseModel.username( TokenPrincipal.usernameOf( accessToken.getSubject() ) );
                if ( accessToken.getExpirationTime() != null ) {
                    // The times are taken as milliseconds and the difference becomes seconds.
                    // Issued at 1000 and expiring at 3601000 gives 3600; a token with no
                    // expiration time leaves expiresIn unset.
                    tokenResponseModel.expiresIn( ( accessToken.getExpirationTime() - accessToken.getIssuedAt() ) / 1000 );
                }
            }
            if ( createdSignedToken.getTokenSpec() != null ) {
                tokenResponseModel.description( createdSignedToken.getTokenSpec().getDescription() );
                tokenResponseModel.projectKey( createdSignedToken.getTokenSpec().getProjectKey() );
            }
            tokenResponseModel.refreshToken( createdSignedToken.getRefreshToken() );
            tokenResponseModel.referenceToken( createdSignedToken.getReferenceToken() );
        }
        tokenResponseModel.tokenType( tokenType );

        return tokenResponseModel.build();
    }
}
