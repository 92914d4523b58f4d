/*
 * Serves the UI's token endpoints: cursor-paged search, create or refresh, revoking one token and
 * revoking a list of tokens. Every endpoint checks authorization before it reaches TokenService,
 * asking for a project admin when a project key is involved and an admin otherwise. Search decodes
 * a Base64 JSON cursor, validates the ordering and the pattern, queries the service, drops
 * internal tokens, and encodes the next cursor from the service's paging result. Create or refresh
 * converts the service's grant, scope and request exceptions into TokenRequestException error
 * codes.
 */
package org.jalrenor.access.server.rest.resource.ui.tokens;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.Token;
import org.jalrenor.access.server.model.TokensWithPaging;
import org.jalrenor.access.server.rest.RestUtils;
import org.jalrenor.access.server.rest.exception.TokenRequestException;
import org.jalrenor.access.server.rest.exception.TokenResponseErrorCode;
import org.jalrenor.access.server.rest.filter.AllowBearerExpiryGrace;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.rest.resource.tokens.RequestEntityModel;
import org.jalrenor.access.server.rest.resource.tokens.ResponseEntityModel;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.projects.ProjectAdminAuthenticator;
import org.jalrenor.access.server.service.token.ColumnOrder;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.InvalidTokenRequestException;
import org.jalrenor.access.server.service.token.OrderBy;
import org.jalrenor.access.server.service.token.SearchCursor;
import org.jalrenor.access.server.service.token.TokenSearchFilter;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenServiceImpl;
import org.jalrenor.access.server.service.token.UnsupportedGrantTypeException;
import org.jalrenor.access.token.exception.TokenScopeException;
import org.jalrenor.access.util.InternalTokensUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonSensitiveDataException;
import org.jalrenor.common.JsonUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
@Path("/ui/tokens")
public class UiTokensResource {

    /**
     * All five collaborators are injected through the constructor and never reassigned, so each
     * request shares the same service instances.
     */
    private final TokenService tokensService;
    private final InternalConfigurationServicePool internalConfigurationServicePool;
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final ProjectAdminAuthenticator projectAdminAuthenticator;
    /**
     * Message of the IllegalArgumentException raised when a cursor is not valid JSON for
     * SearchCursor.
     */
    private static final String CURSOR_IS_BROKEN = "Bad cursor";
    public UiTokensResource(TokenService tokensService, AuthorizationService authorizationService, AuthenticationService authenticationService,
                            InternalConfigurationServicePool internalConfigurationServicePool, ProjectAdminAuthenticator projectAdminAuthenticator) {
        this.tokensService = tokensService;
        this.internalConfigurationServicePool = internalConfigurationServicePool;
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.projectAdminAuthenticator = projectAdminAuthenticator;

    }

    /**
     * A missing boolean query parameter arrives as false and a missing limit as 0, and the limit
     * is passed to the service unchanged.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response searchUserTokens(@QueryParam("pattern") String pattern,
                           @QueryParam("cursor") String cursor,
                           @QueryParam("order_by_column") String orderByColumn,
                           @QueryParam("descending_order") boolean descendingOrder,
                           @QueryParam("only_revocable") boolean onlyRevocable,
                           @QueryParam("project_key") String projectKey,
                           @QueryParam("limit") int limit) {
        log.debug("searchUserTokens request");
        // Authorization runs first, so an unauthorized caller is rejected before the cursor or the
        // other parameters are parsed.
        assertAdminOrProjectAdmin(projectKey);
        SearchCursor searchCursor = decodeCursor(cursor);
        // Must follow decodeCursor, because the check compares the requested column with the
        // order-by value stored in the cursor.
        assertValidOrderByColumn(orderByColumn, searchCursor.getOrderByColVal());
        assertValidPattern(pattern);
        TokenSearchFilter tokenSearchFilter = TokenSearchFilter.builder()
                .pattern(pattern)
                .onlyRevocable(onlyRevocable)
                .projectKey(projectKey)
                .orderBy(OrderBy.builder().descendingOrder(descendingOrder).orderByCol(Strings.isNotBlank(orderByColumn) ? ColumnOrder.valueOf(orderByColumn) : ColumnOrder.ISSUED_AT).build())
                .cursor(searchCursor).limit(limit)
                .build();

        TokensWithPaging tokensWithPaging = tokensService.searchUserTokensWithCursor(tokenSearchFilter);
        // Internal tokens are removed after the service has built its page, so a page can hold
        // fewer tokens than the limit while the cursors still come from the unfiltered page.
        List<Token> filteredTokensWithoutInternalTokens = tokensWithPaging.getTokens().stream()
                .filter(InternalTokensUtils.isNotInternalTokenFilter).toList();
        log.debug("Filtered internal tokens. Found {} token(s) relevant for UI with cursor value: {}", filteredTokensWithoutInternalTokens.size(), tokensWithPaging.getCreatedCursor());
        log.trace("Tokens after filtering: {}", filteredTokensWithoutInternalTokens.stream().map(Token::getId).toList());

        // toBuilder keeps the service's created and order-by cursors and replaces only the token
        // list.
        return buildTokensSearchResponse(tokensWithPaging.toBuilder().tokens(filteredTokensWithoutInternalTokens).build());
    }

    /**
     * Creates or refreshes a token based on the provided token request entity
     * model. The caller must be an admin, or a project admin when a project key
     * is given.
     *
     * @param requestModel the token request entity model
     * @return response containing the created or refreshed token
     */
    @POST
    @AllowBearerExpiryGrace
    @LoadWorkerContext
    @Consumes(MediaType.WILDCARD)
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    public Response createOrRefreshToken(RequestEntityModel requestModel) {
        // Runs before the null substitution below, so it has to handle a null model itself.
        assertAuthenticatedWithValidExpiryGrace(requestModel);

        // An empty model lets the logging and conversion below run without a null check.
        if (requestModel == null) {
            // The request body may be empty
            requestModel = new RequestEntityModel();
        }
        log.debug("handle token - grant_type: {}", requestModel.getGrantTypeString());
        try {
            TokenResponseModel tokenModel = tokensService.createOrRefreshUserToken(requestModel.toTokenRequestEntityModel());
            ResponseEntityModel model = ResponseEntityModel.fromTokenResponseModel(tokenModel);

            return Response.ok(model)
                    .cacheControl(RestUtils.getCacheControl())
                    .build();
        } catch (UnsupportedGrantTypeException e) {
            throw new TokenRequestException(TokenResponseErrorCode.UnsupportedGrantType, e.getMessage());
        } catch (TokenScopeException e) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidScope, e.getMessage());
        } catch (InvalidTokenRequestException e) {
            throw new TokenRequestException(TokenResponseErrorCode.InvalidRequest, e.getMessage());
        }
    }

    @DELETE
    @Path("{tokenId}")
    @LoadWorkerContext
    public Response revokeToken(@PathParam("tokenId") String tokenId) {
        log.debug("revokeToken request");
        // This path always requires a service or impersonation admin, with no project-admin route.
        authorizationService.assertImpersonationAdminOrServiceAdmin();
        tokensService.revokeUserTokenById(tokenId, false);
        return Response.ok().build();
    }

    @POST
    @Path("revoke_tokens")
    @Consumes(MediaType.APPLICATION_JSON)
    @LoadWorkerContext
    public Response revokeTokens(RevokeTokensRequest revokeTokensRequest) {
        log.debug("revokeToken request");
        // Every token is authorized before any is deleted, so one failing check stops the whole
        // batch.
        assertAdminOrProjectAdminForAllTokens(revokeTokensRequest);
        tokensService.deleteTokensByIds(revokeTokensRequest.getTokenIds());
        return Response.ok().build();
    }

    /**
     * Loads the requested tokens and checks each one: a token with a project key needs a project
     * admin of that key, and a token without one needs an admin. A null id list requires an admin.
     */
    private void assertAdminOrProjectAdminForAllTokens(RevokeTokensRequest revokeTokensRequest) {
        if (revokeTokensRequest.getTokenIds() != null) {
            List<Token> tokens = tokensService.getTokensByID(revokeTokensRequest.getTokenIds());
            for (Token token : tokens) {
                if (!StringUtils.isBlank(token.getProjectKey())) {
                    String projectKey = token.getProjectKey();
                    assertAdminOrProjectAdmin(projectKey);
                } else {
                    authorizationService.assertImpersonationAdminOrServiceAdmin();
                }
            }
        } else {
            authorizationService.assertImpersonationAdminOrServiceAdmin();
        }
    }

    /**
     * With a project key the caller must pass both the service-admin-or-impersonation check and
     * the logged-in project admin check for that key. A blank key requires an impersonation or
     * service admin.
     */
    private void assertAdminOrProjectAdmin(String projectKey) {
        if (StringUtils.isNotBlank(projectKey)) {
            authorizationService.assertServiceAdminOrImpersonationToken();
            projectAdminAuthenticator.assertLoggedInProjectAdmin(projectKey);
        } else {
            authorizationService.assertImpersonationAdminOrServiceAdmin();
        }
    }

    private void assertValidPattern(String pattern) {
        // A pattern is accepted up to 1024 characters.
        ArgUtils.requireMaxLength(pattern, 1024, "invalid token pattern to search");
    }

    /**
     * Rules: a cursor that carries an order-by value needs an explicit column, a non-blank column
     * must be a ColumnOrder name, and an ISSUED_AT column cannot come with an order-by value. For
     * example, a blank column with a cursor value of "x" is rejected by the first check.
     */
    private void assertValidOrderByColumn(String orderByColumn, String cursorOrderByColVal) {
        if (Strings.isBlank(orderByColumn) && Strings.isNotBlank(cursorOrderByColVal)) {
            throw new IllegalArgumentException("invalid args");
        }

        try {
            if (Strings.isNotBlank(orderByColumn)) {
                ColumnOrder.valueOf(orderByColumn);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException("invalid ColumnOrder");
        }
        if ((ColumnOrder.ISSUED_AT.name().equals(orderByColumn)) && (Strings.isNotBlank(cursorOrderByColVal))){
            throw new IllegalArgumentException("When given ISSUED_AT as orderByColumn, cursorOrderByColVal should be empty");
        }
    }

    /**
     * The revocable-expiry threshold is read from configuration on each search and passed to
     * TokenDetailsResponse.fromToken for every token.
     */
    private Response buildTokensSearchResponse(TokensWithPaging tokensWithPaging) {
        long revocableExpiryThresholdSec = internalConfigurationServicePool
                .getInternalConfigurationService()
                .getConfiguration()
                .getToken()
                .getRevocation()
                .getRevocableExpiryThreshold();
        SearchTokensResponse searchResponse = SearchTokensResponse.builder()
                .tokens(tokensWithPaging.getTokens()
                        .stream().map(t -> TokenDetailsResponse.fromToken(t, revocableExpiryThresholdSec))
                        .collect(Collectors.toList()))
                .cursor(encodeCursor(tokensWithPaging.getCreatedCursor(), tokensWithPaging.getOrderByColValCursor()))
                .build();
        return Response.ok(searchResponse, MediaType.APPLICATION_JSON + "; charset=UTF-8").cacheControl(RestUtils.getCacheControl()).build();
    }

    /**
     * Serializes a SearchCursor holding both cursor values to JSON, then to standard Base64 of the
     * UTF-8 bytes, which is the exact form decodeCursor reads back.
     */
    private String encodeCursor(long createdCursor, String orderByColValCursor) {
        return Base64.getEncoder()
                .encodeToString(
                        JsonUtils.getInstance().writeValueAsString(SearchCursor.builder()
                                .orderByColVal(orderByColValCursor)
                                .created(createdCursor)
                                .build())
                                .getBytes(StandardCharsets.UTF_8)
                );
    }

    /**
     * A blank cursor yields an empty SearchCursor. Bad Base64 makes the decoder throw
     * IllegalArgumentException, and a JSON mapping failure is logged and rethrown as
     * IllegalArgumentException.
     */
    private SearchCursor decodeCursor(String cursor) {
        if (Strings.isBlank(cursor)) {
            return SearchCursor.builder().build();
        }
        try {
            return JsonUtils.getInstance().readValue(Base64.getDecoder().decode(cursor), SearchCursor.class);
        } catch (JsonSensitiveDataException ex) {
            log.error("Cursor decode error", ex);
            throw new IllegalArgumentException(CURSOR_IS_BROKEN);
        }
    }
    /**
     * Test that the access token is not expired.
     * Throws UnauthorizedException in case that the token is expired.
     */

    private void assertAuthenticatedWithValidExpiryGrace(RequestEntityModel requestModel) {
        // The project key decides the required role just as it does for search; a null model needs
        // an admin.
        if (requestModel != null && StringUtils.isNotBlank(requestModel.getProjectKey())){
            assertAdminOrProjectAdmin(requestModel.getProjectKey());
        } else {
            authorizationService.assertImpersonationAdminOrServiceAdmin();
        }

        // Refresh-token grants return here before the expiry check, so a caller whose access token
        // has expired can still refresh; the grant name is compared without regard to case.
        if (requestModel != null && !com.google.common.base.Strings.isNullOrEmpty(requestModel.getGrantTypeString())
                && (requestModel.getGrantTypeString().equalsIgnoreCase(GrantType.RefreshToken.getSignature()))) {
            return;
        }

        // Every other grant is rejected when the logged-in principal's token has expired.
        Principal principal = authenticationService.getLoggedInPrincipal();
        if (TokenServiceImpl.usingExpiredToken(principal)) {
            throw new UnauthorizedException("Invalid token, expired");
        }
    }
}
