/*
 * Exposes the integration REST endpoints under /v1/integrations and turns each request into one
 * call on the integration service, using the rest mapper to convert between wire models and
 * entities in both directions. Every handler runs an authorization check before it touches the
 * service, so a rejected caller never reaches it. Admin checks guard template and integration
 * management. The token-exchange and test endpoints require the caller to be authenticated as the
 * very client named in the path. Per-user routes use either the admin-or-impersonation check or
 * the user check on the username in the path. The two admin list endpoints drop internal entries
 * unless the internal query flag is set.
 */
package org.jalrenor.access.server.rest.resource.integration;

import io.swagger.v3.oas.annotations.OpenAPIDefinition;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.TokenResponseModel;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IntegrationEntity;
import org.jalrenor.access.server.model.IntegrationTemplateEntity;
import org.jalrenor.access.server.rest.filter.AllowedPermissionScope;
import org.jalrenor.access.server.rest.filter.LoadWorkerContext;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.integration.IntegrationService;
import org.jalrenor.access.server.service.token.CreatedSignedToken;
import org.jalrenor.access.server.service.token.GrantType;
import org.jalrenor.access.server.service.token.TokenResponseModelMapper;
import org.jalrenor.access.server.service.token.UnsupportedGrantTypeException;
import org.jalrenor.common.ArgUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component so the service, mapper and authorization collaborators arrive
 * through the constructor; they are the only state the resource holds.
 */
@Component
@Path("/v1/integrations")
@OpenAPIDefinition(tags = {@Tag(name = "Integration")})
@Slf4j
public class IntegrationResource {
    private final IntegrationService integrationService;
    private final IntegrationRestMapper integrationMapper;
    private final AuthorizationService authorizationService;

    public IntegrationResource(
            IntegrationService integrationService, IntegrationRestMapper integrationMapper,
            AuthorizationService authorizationService) {
        this.integrationService = integrationService;
        this.integrationMapper = integrationMapper;

        this.authorizationService = authorizationService;
    }

    //
    // List
    //

    @GET
    @Path("templates")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "List all integration templates", description = "List all integration templates", hidden = true)
    public List<IntegrationTemplateRestModel> listIntegrationTemplates(@QueryParam("internal") boolean includeInternal) {
        log.debug("listIntegrationTemplates request");
        // Rejects non-admin callers before any template is loaded.
        authorizationService.assertAdmin();

        List<IntegrationTemplateEntity> integrationTemplates = integrationService.listTemplates();
        Stream<IntegrationTemplateEntity> stream = integrationTemplates.stream();
        // A missing internal query parameter arrives as false, because JAX-RS supplies false for
        // an absent primitive boolean, so internal templates are filtered out unless the caller
        // sends internal=true.
        if (!includeInternal) {
            stream = stream.filter(Predicate.not(IntegrationTemplateEntity::isInternal));
        }
        // The order follows the service's list, and an empty template list, or one where every
        // template is internal, yields an empty JSON array.
        return stream.map(integrationMapper::toIntegrationTemplateRestModel).collect(Collectors.toList());
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "List all integrations", description = "List all integrations", hidden = true)
    public List<IntegrationRestModel> listIntegrations(@QueryParam("internal") boolean includeInternal) {
        log.debug("listIntegrations request");
        authorizationService.assertAdmin();

        // The service returns a map; only its values are used, so the keys play no part in the
        // response and the order is whatever the map's values iterate in.
        Collection<IntegrationEntity> integrations = integrationService.listIntegrations().values();
        Stream<IntegrationEntity> stream = integrations.stream();
        // Same filtering rule as for templates: for example, three integrations with one internal
        // give two entries without internal=true and all three with it.
        if (!includeInternal) {
            stream = stream.filter(Predicate.not(IntegrationEntity::isInternal));
        }
        return stream.map(integrationMapper::toIntegrationRestModel).collect(Collectors.toList());
    }

    //
    // CRUD
    //

    @GET
    @Path("{client_id}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "Get integration by id", description = "Get integration by id", hidden = true)
    public IntegrationRestModel getIntegration(@PathParam("client_id") String clientId) {
        log.debug("getIntegration request. client_id: {}", clientId);
        authorizationService.assertAdmin();

        // An unknown client id becomes a NotFoundException that carries the id, rather than a null
        // body.
        IntegrationEntity integrationEntity = integrationService.getIntegration(clientId).orElseThrow(() -> new NotFoundException("Integration not found. clientId: " + clientId));
        return integrationMapper.toIntegrationRestModel(integrationEntity);
    }

    // The JSON body is mapped to an entity and created by the service, and the entity the service
    // returns is mapped back and sent with status 201, so any values the service fills in appear
    // in the response.
    @POST
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @ApiResponse(responseCode = "201", description = "Integration created")
    @Operation(summary = "Create integration", description = "Create integration", hidden = true)
    public Response createIntegration(IntegrationRestModel integrationRestModel) {
        log.debug("createIntegration request: {}", integrationRestModel);
        authorizationService.assertAdmin();

        // A missing body reaches the service as null, because the mapper returns null for null
        // input.
        IntegrationEntity integrationEntity = integrationService.createIntegration(integrationMapper.toIntegrationEntity(integrationRestModel));
        return Response.status(Response.Status.CREATED)
                .entity(integrationMapper.toIntegrationRestModel(integrationEntity))
                .build();
    }

    // The mapper carries only type and state from the request into the central entity. The service
    // answers with a redirect URI, which is returned with status 201.
    @POST
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Path("central")
    @ApiResponse(responseCode = "201", description = "Integration bound to central")
    @Operation(summary = "Bind tenant to central integration", description = "Bind tenant to central integration", hidden = true)
    public Response bindTenantToIntegration(CentralIntegrationRequestModel integrationRestModel) {
        log.debug("createCentralIntegration request: {}", integrationRestModel);
        authorizationService.assertAdmin();

        String redirectUri = integrationService.bindTenantToIntegration(integrationMapper.toIntegrationCentralEntity(integrationRestModel));
        CentralIntegrationResponseModel.builder().redirectUri(redirectUri).build();
        // The state in the response is read from the request model, not from anything the service
        // returned, so the caller gets back the value it sent.
        return Response.status(Response.Status.CREATED)
                .entity(CentralIntegrationResponseModel.builder()
                        .redirectUri(redirectUri)
                        .state(integrationRestModel.state())
                        .build())
                .build();
    }

    /**
     * Handle either 'authorization_code' or 'refresh_token' grant types.
     *
     * @param clientId The integration client id.
     * @param authCode The authorization code, used when the grant type is 'authorization_code'.
     */
    @POST
    @Path("{client_id}/token")
    @Consumes({MediaType.APPLICATION_FORM_URLENCODED})
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @AllowedPermissionScope("system:oauth:x")
    @LoadWorkerContext
    @Operation(summary = "Exchange or refresh token", description = "Exchange or refresh token", hidden = false)
    public TokenResponseModel tokenExchange(
            @Parameter(description = "The integration ID that wants to act", example = "app@abc123")
            @PathParam("client_id") String clientId,
            @Parameter(description = "The action itself, either authorization_code or refresh_token", required = true)
            @FormParam("grant_type") String grantType,
            @Parameter(description = "The authorization code as provided in the callback redirect URI - mandatory only if grant type is authorization_code")
            @FormParam("code") String authCode,
            @Parameter(description = "The refresh token as provided after the exchange or previous refresh - mandatory only if grant type is refresh_token")
            @FormParam("refresh_token") String refreshToken) {
        log.debug("Token exchange request: {}", clientId);
        // The authenticated identity must equal the client id in the path. On a mismatch an
        // IllegalArgumentException is thrown before the grant type is even parsed, so a client can
        // only exchange or refresh tokens under its own id.
        String loggedIn = authorizationService.assertAuthenticated();
        if (!loggedIn.equals(clientId)) {
            throw new IllegalArgumentException("client_id does not match authenticated entity.");
        }

        TokenResponseModel tokenModel = null;
        // An unrecognised grant_type fails here with IllegalArgumentException. AuthorizationCode
        // passes only the code form field to the service and RefreshToken only the refresh_token
        // field; the other field is ignored, and either may be null if it was not posted.
        GrantType type = getGrantType(grantType);
        if (type == GrantType.AuthorizationCode) {
            // Both branches hand the service's signed token to createTokenModel, so exchange and
            // refresh produce the same response shape.
            tokenModel = createTokenModel(integrationService.tokenExchange(clientId, authCode));
        } else if (type == GrantType.RefreshToken) {
            tokenModel = createTokenModel(integrationService.refreshToken(clientId, refreshToken));
        }
        return tokenModel;
    }

    // Converts the lookup's UnsupportedGrantTypeException into IllegalArgumentException with the
    // raw value in its message, and keeps the original exception only in a trace-level log entry.
    private GrantType getGrantType(String grantType) {
        try {
            return GrantType.fromSignature(grantType);
        } catch (UnsupportedGrantTypeException e) {
            log.trace("Invalid grant type", e);
            throw new IllegalArgumentException("Invalid grant type: " + grantType);
        }
    }

    /**
     * Create a token model for the response.
     *
     * @param createdSignedToken The created token.
     * @return The token model.
     */
    private TokenResponseModel createTokenModel(CreatedSignedToken createdSignedToken) {
        // The token type is fixed to Bearer for every token this resource returns.
        return TokenResponseModelMapper.MAPPER.fromCreatedSignedToken(createdSignedToken, "Bearer");
    }

    @DELETE
    @Path("{client_id}")
    @Operation(summary = "Delete integration", description = "Delete integration", hidden = true)
    @ApiResponse(responseCode = "204", description = "Integration deleted successfully. No content is returned.")
    public Response deleteIntegration(@PathParam("client_id") String clientId) {
        log.debug("deleteIntegration request. client_id: {}", clientId);
        // Checked before the delete is attempted, so a non-admin call changes nothing.
        authorizationService.assertAdmin();

        // The resource does no existence check of its own; any not-found handling is left to the
        // service, and a normal return always yields 204.
        integrationService.deleteIntegration(clientId);
        return Response.noContent().build();
    }

    //
    // Validations
    //

    @GET
    @Path("{client_id}/test")
    @Operation(summary = "Test integration", description = "API for clients to validate the integration is defined correctly.", hidden = false)
    public Response test(@Parameter(description = "The integration ID that wants to be tested", example = "app@abc123")
                         @PathParam("client_id") String clientId) {
        log.debug("test request. client_id: {}", clientId);
        // Same caller-must-be-the-client rule as token exchange. The client id is used only for
        // that comparison, because testClientContext takes no argument.
        String loggedIn = authorizationService.assertAuthenticated();
        if (!loggedIn.equals(clientId)) {
            throw new IllegalArgumentException("client_id does not match authenticated entity.");
        }
        integrationService.testClientContext();
        return Response.ok().build();
    }

    @GET
    @Path("{client_id}/validate-auth")
    @Operation(summary = "Validate auth link", description = "Validate auth link", hidden = true)
    public Response validateAuth(@PathParam("client_id") String clientId,
            @QueryParam("auth_url") String authUrl) {
        log.debug("validateAuth request. client_id: {}. auth_url: {}", clientId, authUrl);
        // Uses the no-argument form of the service-admin-or-impersonation check rather than the
        // admin check.
        authorizationService.assertServiceAdminOrImpersonationToken();

        // auth_url is passed to the service as given; it is null if the query parameter is
        // missing.
        integrationService.validateAuth(clientId, authUrl);
        return Response.ok().build();
    }

    //
    // Authorizations
    //

    @GET
    @Path("{client_id}/users/{username}")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "Get integration details from person context", description = "Get integration details from person context", hidden = true)
    public IntegrationRestModel getIntegration(@PathParam("client_id") String clientId,
            @PathParam("username") String username) {
        log.debug("getIntegration request. client_id: {}. username: {}", clientId, username);
        // The username path segment is used only for this check, which gets the flag true, while
        // authorize and deleteAuthorization pass false. The lookup itself goes by client id alone,
        // exactly as in the admin getIntegration.
        authorizationService.assertServiceAdminOrImpersonationToken(username, true);

        IntegrationEntity integrationEntity = integrationService.getIntegration(clientId).orElseThrow(() -> new NotFoundException("Integration not found. clientId: " + clientId));
        return integrationMapper.toIntegrationRestModel(integrationEntity);
    }

    @POST
    @Path("{client_id}/users/{username}/authorize")
    @Consumes(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "Authorize integration", description = "Authorize integration", hidden = true)
    public Response authorize(@PathParam("client_id") String clientId,
            @PathParam("username") String username, AuthRequestRestModel authRequestRestModel) {
        log.debug("authorize request. client_id: {}. username: {}", clientId, username);
        // Authorization is checked before the body, so an unauthorized call with no body is
        // rejected by the auth check and not by the null check below.
        authorizationService.assertServiceAdminOrImpersonationToken(username, false);

        ArgUtils.requireNonNull(authRequestRestModel, "Body cannot be null");

        // The service's string becomes the Location header of a 302 response. URI.create throws
        // IllegalArgumentException if that string is not a valid URI.
        String redirectCallback = integrationService.authorize(clientId, authRequestRestModel.getAuthUrl());
        return Response.status(Response.Status.FOUND)
                .location(URI.create(redirectCallback))
                .build();
    }

    @DELETE
    @Path("{client_id}/users/{username}/authorize")
    @Operation(summary = "Delete authorization", description = "Delete authorization", hidden = true)
    public Response deleteAuthorization(@PathParam("client_id") String clientId,
            @PathParam("username") String username) {
        log.debug("deleteAuthorization request. client_id: {}. username: {}", clientId, username);
        authorizationService.assertServiceAdminOrImpersonationToken(username, false);

        // Unlike authorize, the service receives the username here as well as the client id.
        integrationService.deleteAuthorization(clientId, username);
        return Response.noContent().build();
    }

    @GET
    @Path("users/{username}/authorize")
    @Produces(MediaType.APPLICATION_JSON + "; charset=UTF-8")
    @Operation(summary = "Get all person's authorized integrations", description = "Get all person's authorized integrations", hidden = false)
    public List<IntegrationRestModel> getAuthorizations(@PathParam("username") String username,
            @QueryParam("internal") boolean includeInternal) {
        log.debug("getAuthorizations request. username: {}", username);
        // Guarded by assertUser rather than the admin-or-impersonation check used by the other
        // per-user routes.
        authorizationService.assertUser(username);

        // The internal flag is forwarded to the service instead of being filtered here, as the
        // admin list endpoints do.
        List<IntegrationEntity> integrations = integrationService.getAuthorizations(username, includeInternal);
        return integrations.stream().map(integrationMapper::toIntegrationRestModel).collect(Collectors.toList());
    }
}
