/*
 * Issues, refreshes, revokes, checks, lists and deletes tokens over REST, handing each operation
 * to TokenService. The token and revoke endpoints each come in a JSON and a form-encoded variant.
 * The form methods build the same entity model and call the JSON methods, so both variants share
 * one path for validation, the admin check and error mapping. Every endpoint reaches
 * authorizationService.assertServiceAdmin before it touches TokenService. Service exceptions
 * become either a TokenRequestException carrying an OAuth error code or a 404/400 MessageModel
 * response.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HEAD;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.TokenNotFoundException;
import org.jalrenor.access.server.exception.TokenNotRevocableException;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.error.MessageModel;
import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorCode;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.filter.SetIfNullFormContentType;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.token.InvalidTokenRequestException;
import org.jalrenor.access.server.service.token.TokenInfoModel;
import org.jalrenor.access.server.service.token.TokenRequestEntityModel;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokensResponseModel;
import org.jalrenor.access.server.service.token.UnsupportedGrantTypeException;
import org.jalrenor.access.token.exception.TokenScopeException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class OAuthTokenSubResource {

    private final TokenService tokenService;
    private final AuthenticationService authenticationService;
    private final AuthorizationService authorizationService;

    public OAuthTokenSubResource(TokenService tokenService, AuthenticationService authenticationService,
                                 AuthorizationService authorizationService) {
        this.tokenService = tokenService;
        this.authenticationService = authenticationService;
        this.authorizationService = authorizationService;
    }

    @POST
    @LoadWorkerContext
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response handleToken(TokenRequestEntityModel tokenRequestModel) {
        // An empty body is rejected with InvalidRequest before the admin check, so even a
        // non-admin caller gets invalid_request rather than an authorization failure.
        if (tokenRequestModel == null) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "Invalid empty payload");
        }
        authorizationService.assertServiceAdmin();
        log.debug("handle token - grant_type: {}", tokenRequestModel.getGrantTypeString());
        TokenResponseModel model;
        // Three service exceptions are mapped to OAuth error codes and keep their messages:
        // UnsupportedGrantTypeException becomes UnsupportedGrantType, TokenScopeException becomes
        // InvalidScope, and InvalidTokenRequestException becomes InvalidRequest. Any other
        // exception propagates unchanged.
        try {
            model = tokenService.createOrRefreshToken(tokenRequestModel, false);
        } catch (UnsupportedGrantTypeException e) {
            log.trace("Unsupported grant type", e);
            throw new TokenRequestException(TokenResponseErrorCode.UnsupportedGrantType, e.getMessage());
        } catch (TokenScopeException e) {
            log.trace("Invalid scope for token", e);
            throw new TokenRequestException(TokenResponseErrorCode.InvalidScope, e.getMessage());
        } catch (InvalidTokenRequestException e) {
            log.trace("Invalid token request for token", e);
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, e.getMessage());
        }

        // Sets no-store and no-cache so that clients and intermediaries do not keep the issued
        // token in a cache.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return Response.ok(model).cacheControl(cacheControl).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @SetIfNullFormContentType
    public Response handleTokenForm(
            @FormParam("grant_type") String grantType,
            @FormParam("refresh_token") String refreshToken,
            @FormParam("username") String username,
            @FormParam("scope") String scope,
            @FormParam("expires_in") String expiresIn,
            @FormParam("refreshable") String refreshable,
            @FormParam("extension") String extension,
            @FormParam("audience") String audience,
            @FormParam("description") String description
    ) {
        // Copies each form field into the JSON entity model as-is, so a missing field stays null.
        // The two fields below are the only ones that are converted.
        TokenRequestEntityModel model = new TokenRequestEntityModel();
        model.setGrantTypeString(grantType);
        model.setRefreshToken(refreshToken);
        model.setUsername(username);
        model.setScope(scope);
        // An absent expires_in stays null. A non-numeric value such as "1h" makes Long.valueOf
        // throw NumberFormatException before handleToken runs.
        model.setExpiresIn(Optional.ofNullable(expiresIn).map(Long::valueOf).orElse(null));
        // An absent refreshable defaults to true. A present value is true only for "true" in any
        // case, so "yes" or "1" yields false.
        model.setRefreshable(Optional.ofNullable(refreshable).map(Boolean::valueOf).orElse(true));
        model.setExtension(extension);
        model.setAudience(audience);
        model.setDescription(description);
        // A plain method call, so the null check, admin check and exception mapping in handleToken
        // all apply to form requests too.
        return handleToken(model);
    }

    @HEAD
    @Path("{token_id}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response tokenExists(@PathParam("token_id") String tokenId) {
        authorizationService.assertServiceAdmin();
        // A HEAD response carries no body, so existence is signalled only by the status: 200 when
        // the token exists, otherwise 404.
        if (tokenService.tokenExists(tokenId)) {
            return Response.ok().build();
        } else {
            return Response.status(404).build();
        }
    }

    @DELETE
    @Path("{token_id}")
    @LoadWorkerContext
    public Response deleteToken(@PathParam("token_id") String tokenId) {
        log.debug("delete token by ID: {}", tokenId);
        authorizationService.assertServiceAdmin();
        // Answers 204 once revokeTokenById returns; any exception it throws propagates out of this
        // method.
        tokenService.revokeTokenById(tokenId, false);
        return Response.noContent().build();
    }

    /**
     * Revokes a token.
     *
     * @param tokenRevokeModel the token revoke model
     * @return 200 if the token was revoked.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("revoke")
    @LoadWorkerContext
    public Response revokeToken(TokenRevokeEntityModel tokenRevokeModel) {
        // A null model, or a token that is null, empty or whitespace only, is rejected as
        // InvalidRequest before the admin check runs.
        if (tokenRevokeModel == null || StringUtils.isBlank(tokenRevokeModel.getToken())) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, "token is required");
        }
        authorizationService.assertServiceAdmin();
        // With no hint the type defaults to AccessToken; otherwise the hint string is resolved
        // through TokenType.fromSignature.
        TokenType tokenType = tokenRevokeModel.getTokenTypeHint() == null ? TokenType.AccessToken : TokenType
                .fromSignature(tokenRevokeModel.getTokenTypeHint());
        log.trace("Token type is {}", tokenType);
        // Revocation looks the token up by its string alone. TokenNotFoundException gives 404
        // NOT_FOUND and TokenNotRevocableException gives 400 BAD_REQUEST, both with a MessageModel
        // body. Success falls through to a 200 "Token revoked" message.
        try {
            tokenService.revokeToken(tokenRevokeModel.getToken());
        } catch (TokenNotFoundException e) {
            MessageModel messageModel = new MessageModel("NOT_FOUND", "Token not found", null);
            log.debug(messageModel.getMessage(), e);
            return Response.status(Response.Status.NOT_FOUND).entity(messageModel).build();
        } catch (TokenNotRevocableException e) {
            MessageModel messageModel = new MessageModel("BAD_REQUEST", "Token not revocable", null);
            log.debug(messageModel.getMessage(), e);
            return Response.status(Response.Status.BAD_REQUEST).entity(messageModel).build();
        }

        MessageModel messageModel = new MessageModel("OK", "Token revoked", null);
        return Response.ok(messageModel, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }

    /**
     * Revokes a token, form variant.
     *
     * @param token           the revoked token
     * @param tokenTypeInit token type hint
     * @return 200 if the token was revoked.
     */
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("revoke")
    @SetIfNullFormContentType
    public Response revokeTokenForm(@FormParam("token") String token,
                                    @FormParam("token_type_hint") String tokenTypeInit) {
        TokenRevokeEntityModel model = new TokenRevokeEntityModel();
        model.setToken(token);
        model.setTokenTypeHint(tokenTypeInit);
        // Delegates to the JSON variant, so a missing token form field fails the blank-token check
        // there.
        return revokeToken(model);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response getTokenInfos() {
        authorizationService.assertServiceAdmin();
        Principal loggedInPrincipal = authenticationService.getLoggedInPrincipal();
        // Only an AccessPrincipal provides the formatted name used as the owner key. Any other
        // principal type, or a null principal, fails instanceof and raises UnauthorizedException.
        if (loggedInPrincipal instanceof AccessPrincipal) {
            String owner = ((AccessPrincipal) loggedInPrincipal).getFormattedName();
            List<Token> tokens = tokenService.getTokensByOwner(owner);
            return buildMultiTokenResponse(tokens);
        } else {
            throw new UnauthorizedException();
        }
    }

    /**
     * The .+ regex lets the subject span several segments, so a request to subject/a/b looks up
     * the subject "a/b".
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("subject/{subject:.+}")
    public Response getTokenInfosBySubject(@PathParam("subject") String subject) {
        authorizationService.assertServiceAdmin();
        List<Token> tokensBySubject = tokenService.getTokensBySubject(subject);
        return buildMultiTokenResponse(tokensBySubject);
    }

    /**
     * The username may span segments here. In the template below, the username is limited to one
     * segment and the scope takes the remainder, so username/alice/a/b gives user alice and scope
     * "a/b".
     */
    @DELETE
    @Path("username/{username:.+}")
    public Response deleteTokensByUsername(@PathParam("username") String username) {
        authorizationService.assertServiceAdmin();
        tokenService.deleteTokensByUsername(username);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @DELETE
    @Path("username/{username}/{scope:.+}")
    public Response deleteTokensByUsernameAndScope(@PathParam("username") String username,
                                                   @PathParam("scope") String scope) {
        authorizationService.assertServiceAdmin();
        tokenService.deleteTokensUsernameAndScope(username, scope);
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    /**
     * Converts each Token into a TokenInfoModel in list order. An empty list still produces 200
     * with an empty tokens array.
     */
    private static Response buildMultiTokenResponse(List<Token> tokens) {
        List<TokenInfoModel> tokenModels = tokens.stream().map(TokenInfoModel::new).toList();
        TokensResponseModel tokensResponse = new TokensResponseModel();
        tokensResponse.setTokens(tokenModels);
        return Response.ok(tokensResponse, MediaType.APPLICATION_JSON + "; charset=UTF-8").build();
    }
}
