/*
 * Lets the user resolved through impersonation-aware authorization read, create or replace, and
 * revoke their own API key. Every handler resolves the username from AuthorizationService and
 * hands it to ApiKeyService, which stores the key, so the class itself keeps no per-request state.
 * The read and create replies also carry the key-creation-blocked flag, which is read without any
 * user argument. Each handler is marked with @ValidateUserProfileToken, and the class-level
 * @Authorized admits impersonation.
 */
package org.jalrenor.access.server.rest.resource.ui.user.editprofile;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.exception.ForbiddenException;
import org.jalrenor.access.server.model.UserApiKeyResponseModel;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.ValidateUserProfileToken;
import org.jalrenor.access.server.service.apikey.ApiKeyService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.stereotype.Component;

@Component
@Authorized(AuthorizationType.IMPERSONATION)
@Slf4j
public class UiUserApiKeySubResource {

    private final ApiKeyService apiKeyService;
    private final AuthorizationService authorizationService;

    public UiUserApiKeySubResource(ApiKeyService apiKeyService, AuthorizationService authorizationService) {
        this.apiKeyService = apiKeyService;
        this.authorizationService = authorizationService;
    }


    /**
     * Get user apiKey
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ValidateUserProfileToken
    public Response getApiKey() {
        String username = authorizationService.loggedInImpersonatedUser().getUsername();
        String apiKey = apiKeyService.getApiKey(username);
        return Response.ok(UserApiKeyResponseModel.builder()
                .apiKey(apiKey)
                .username(username)
                .blockCreateApiKey(apiKeyService.isApiKeyCreationBlocked())
                .build()).build();
    }


    /**
     * Create api key for users
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @ValidateUserProfileToken
    public Response upsertApiKey() {
        String username = authorizationService.loggedInImpersonatedUser().getUsername();
        // The block check runs before any write, so a blocked request leaves the stored key
        // untouched and ends in ForbiddenException.
        if (apiKeyService.isApiKeyCreationBlocked()) {
            throw new ForbiddenException("disable api key creation flag is true");
        }
        String apiKey = apiKeyService.upsertApiKey(username);
        log.debug("The user: '{}' successfully created api key", username);
        // Replies 201 whether a key was newly made or replaced. The blocked flag is read again
        // after the write, so it reports the flag's current value, which passed the check above.
        return Response.status(Response.Status.CREATED).entity(UserApiKeyResponseModel.builder()
                .apiKey(apiKey)
                .username(username)
                .blockCreateApiKey(apiKeyService.isApiKeyCreationBlocked())
                .build()).build();
    }

    /**
     * Delete user apiKey
     */
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @ValidateUserProfileToken
    public Response revokeApiKey() {
        String username = authorizationService.loggedInImpersonatedUser().getUsername();
        // The outcome of revocation is not inspected, and the reply is 200 with an empty body.
        apiKeyService.revokeApiKey(username);
        return Response.ok().build();
    }

}
