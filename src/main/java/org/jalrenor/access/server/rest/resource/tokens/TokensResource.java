/*
 * Serves the /v1/tokens REST endpoints that create or refresh tokens, read one token, list tokens
 * by filters, and revoke tokens, handing the actual work to TokenService. Each endpoint first runs
 * an authorization check; revoking by raw token value needs admin rights. The get and delete-by-id
 * endpoints accept the alias "me", which getRealTokenId turns into the caller's own access token
 * id. Service exceptions are turned into TokenRequestException error codes or into plain HTTP
 * statuses with JSON bodies.
 */
package org.jalrenor.access.server.rest.resource.tokens;

import com.google.common.base.Strings;

import java.security.Principal;
import java.util.List;
import java.util.Optional;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.config.AccessConfigurationKey;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokenSearchFilters;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorCode;
import org.jalrenor.access.server.rest.filter.AllowBasicAuth;
import org.jalrenor.access.server.rest.filter.AllowBearerExpiryGrace;
import org.jalrenor.access.server.rest.filter.AllowSkipAudienceForMe;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.TokenPrincipal;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.InvalidTokenRequestException;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.UnsupportedGrantTypeException;
import org.jalrenor.access.token.exception.TokenScopeException;
import org.jalrenor.access.util.InternalTokensUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/tokens")
public class TokensResource {
    private static final Logger log = LoggerFactory.getLogger(TokensResource.class);
    /**
     * Path alias for the caller's own token. It is compared case-insensitively, so "ME" and "Me"
     * also match.
     */
    public static final String ME_TOKEN_ID = "me";
    private final TokenService tokenService;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;

    @Autowired
    public TokensResource(TokenService tokenService, AuthorizationService authorizationService, AuthenticationService authenticationService) {
        this.tokenService = tokenService;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
    }

    @POST
    @AllowBearerExpiryGrace
    @AllowBasicAuth(configurationKeys = AccessConfigurationKey.tokenAllowBasicAuth)
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED, MediaType.APPLICATION_JSON})
    @Produces("application/json; charset=UTF-8")
    public Response createOrRefreshToken(RequestEntityModel requestModel) {
        // Runs before the null check below and is given the possibly null model. The helper treats
        // a null body as a non-refresh request, so an expired bearer token is rejected here.
        assertAuthenticatedWithValidExpiryGrace(requestModel);

        // An empty body becomes an empty model so toTokenRequestEntityModel can still be called.
        // The service then judges the request with no grant type.
        if (requestModel == null) {
            requestModel = new RequestEntityModel();
        }

        log.debug("handle token - grant_type: {}", requestModel.getGrantTypeString());

        try {
            TokenResponseModel tokenModel = tokenService.createOrRefreshUserToken(requestModel.toTokenRequestEntityModel());
            ResponseEntityModel model = ResponseEntityModel.fromTokenResponseModel(tokenModel);
            // Issued tokens are sent with no-store and no-cache so caches along the way keep no
            // copy.
            return Response.ok(model).cacheControl(dontStoreOrCacheResponse()).build();
        } catch (UnsupportedGrantTypeException e) {
            throw new TokenRequestException(TokenResponseErrorCode.UnsupportedGrantType, e.getMessage());
        } catch (TokenScopeException e) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidScope, e.getMessage());
        } catch (InvalidTokenRequestException e) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, e.getMessage());
        }
    }

    @GET
    @AllowSkipAudienceForMe
    @Path("{token_id}")
    public Response getTokenById(@PathParam("token_id") String tokenId) {
        // The audience check runs on the raw path value, before "me" is resolved, because the
        // check is skipped only for the alias.
        assertAuthenticatedWithValidAudience(tokenId);
        String realTokenId = getRealTokenId(tokenId);
        Optional<Token> foundToken = tokenService.getUserTokenById(realTokenId);
        // A missing token gives a bare 404 with no body.
        if (foundToken.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        TokenDetailsModel tokenModel = new TokenDetailsModel(foundToken.get(), false);
        return Response.ok(tokenModel, "application/json; charset=UTF-8").build();
    }

    @DELETE
    @Path("{token_id}")
    public Response revokeToken(@PathParam("token_id") String tokenId) {
        authorizationService.assertAuthenticated();
        String realTokenId = getRealTokenId(tokenId);
        try {
            tokenService.revokeUserTokenById(realTokenId);
            return Response.ok().cacheControl(dontStoreOrCacheResponse()).build();
        } catch (TokenNotFoundException e) {
            return Response.status(Response.Status.NO_CONTENT).build();
        } catch (TokenNotRevocableException e) {
            // A token that exists but cannot be revoked gives 400 with a JSON MessageModel
            // carrying the service's reason.
            MessageModel messageModel = new MessageModel("BAD_REQUEST", "Token not revocable", e.getMessage());
            log.debug(messageModel.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(messageModel).type("application/json; charset=UTF-8").build();
        }
    }

    @DELETE
    @Path("revoke")
    public Response revokeToken(RevokeTokenRequest revokeTokenRequest) {
        // Admin only. Unlike the id-based delete, this takes the token value itself, and the
        // service returns the id of the token it revoked, which is echoed back.
        authorizationService.assertAdmin();
        String tokenValue = revokeTokenRequest.getToken();
        String tokenId = tokenService.revokeAccessOrReferenceToken(tokenValue);
        return Response.ok(RevokeTokenResponse.builder().revokedTokenId(tokenId).build(), "application/json; charset=UTF-8").build();
    }

    @GET
    @Produces("application/json; charset=UTF-8")
    public Response getTokenInfosWithFilters(@QueryParam("description") String description,
                                             @QueryParam("username") String username,
                                             @QueryParam("refreshable") Boolean refreshable,
                                             @QueryParam("token_id") String tokenId,
                                             @DefaultValue("created") @QueryParam("order_by") String orderByColumn,
                                             @DefaultValue("true") @QueryParam("descending_order") boolean descendingOrder) {
        authorizationService.assertAuthenticated();
        // Absent query parameters reach the builder as null, and refreshable stays a nullable
        // Boolean. Sorting defaults to the "created" column, descending.
        TokenSearchFilters filters = TokenSearchFilters.builder()
                .username(username)
                .description(description)
                .refreshable(refreshable)
                .tokenId(tokenId)
                .orderBy(ColumnOrder.getColumnOrder(orderByColumn))
                .descendingOrder(descendingOrder)
                .build();

        // Internal tokens are dropped after the service query, so they never show up in the
        // listing even when they match the filters.
        List<Token> tokens = tokenService.getTokensWithFilters(filters).stream()
                .filter(InternalTokensUtils.isNotInternalTokenFilter)
                .toList();

        return buildMultiTokenResponse(tokens);
    }

    private static Response buildMultiTokenResponse(List<Token> tokens) {
        // Each token is wrapped the same way as in getTokenById, with false as the second
        // argument, so single and list responses share one shape.
        List<TokenDetailsModel> tokenModels = tokens.stream().map(t -> new TokenDetailsModel(t, false)).toList();
        TokensDetailsResponseModel model = new TokensDetailsResponseModel();
        model.setTokens(tokenModels);
        return Response.ok(model, "application/json; charset=UTF-8").build();
    }

    private static CacheControl dontStoreOrCacheResponse() {
        // Builds a Cache-Control header with both no-store and no-cache set. It is used for
        // responses that create or revoke tokens.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }

    /**
     * Any id other than "me" is returned unchanged, including null, since equalsIgnoreCase(null)
     * is false. Example: "abc" gives "abc"; "me" from a caller authenticated by a TokenPrincipal
     * whose access token id is "t42" gives "t42".
     */
    private String getRealTokenId(String requestTokenId) {
        if (!ME_TOKEN_ID.equalsIgnoreCase(requestTokenId)) {
            return requestTokenId;
        }
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        if (loggedInPrincipal instanceof TokenPrincipal) {
            return ((TokenPrincipal) loggedInPrincipal).getAccessToken().getTokenId();
        }

        // "me" has no meaning when the caller authenticated without a token, for example with
        // basic auth, so this is reported as an invalid request.
        throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Token Id is 'me' but authentication doesn't use token");
    }

    private void assertAuthenticatedWithValidExpiryGrace(RequestEntityModel requestModel) {
        authorizationService.assertAuthenticated();

        // Only a refresh_token grant may use a bearer token past its expiry, which is the grace
        // that @AllowBearerExpiryGrace permits. The grant type is compared case-insensitively to
        // GrantType.RefreshToken's signature, and a null or empty grant type falls through to the
        // expiry check.
        if (requestModel != null &&
                !Strings.isNullOrEmpty(requestModel.getGrantTypeString()) &&
                requestModel.getGrantTypeString().equalsIgnoreCase(GrantType.RefreshToken.getSignature())
        ) {
            return;
        }

        // If the request is not a refresh token request, we want to make sure the token is not expired
        Principal principal = authenticationService.getLoggedInPrincipal();
        // Any other grant, or a missing body, is refused here when the caller's principal carries
        // an expired token.
        if (TokenServiceImpl.usingExpiredToken(principal)) {
            throw new UnauthorizedException("Invalid token, expired");
        }
    }

    private void assertAuthenticatedWithValidAudience(String tokenId) {
        authorizationService.assertAuthenticated();
        // Only "me" skips the audience check, matched case-insensitively. A null or empty id falls
        // through and is checked like any other id.
        if (!Strings.isNullOrEmpty(tokenId) && ME_TOKEN_ID.equalsIgnoreCase(tokenId)) {
            return;
        }
        // If the tokenId isn't "me", we want to make sure the token is valid (i.e audience matches)
        Principal principal = authenticationService.getLoggedInPrincipal();
        // Checks the caller's principal, not the requested token, so a token issued for another
        // audience cannot read tokens by explicit id.
        if (!authorizationService.validateAudience(principal)) {
            throw new UnauthorizedException("Invalid token, audience");
        }
    }
}
