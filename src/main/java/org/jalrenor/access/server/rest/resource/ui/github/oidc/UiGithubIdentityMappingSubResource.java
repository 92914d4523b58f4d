/*
 * Serves reading and replacing the identity mapping token spec of one GitHub repository's OIDC
 * integration. It has no @Path of its own and is returned by the organization sub-resource's
 * locator, so the organization and repository path parameters come from that enclosing path. Both
 * methods convert between the UI model and the service entity with the shared mapper and leave
 * storage to the GitHub service.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.resource.oidc.IdentityMappingToken;
import org.jalrenor.access.server.rest.resource.ui.oidc.UiOIDCRestMapper;
import org.jalrenor.access.server.rest.resource.ui.oidc.UiOIDCTokenRequestEntityModel;
import org.jalrenor.access.server.service.integration.github.GithubService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Component
@Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
@Authorized(AuthorizationType.IMPERSONATION_ADMIN)
@Slf4j
public class UiGithubIdentityMappingSubResource {

    private final GithubService service;
    private final UiOIDCRestMapper mapper;

    public UiGithubIdentityMappingSubResource(GithubService service, UiOIDCRestMapper mapper) {
        this.service = service;
        this.mapper = mapper;
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    public Response get(@PathParam("organization") String organization, @PathParam("repository") String repository) {
        // Fetches the stored mapping for organization/repository and converts it to the UI model,
        // which becomes the 200 response body.
        UiOIDCTokenRequestEntityModel tokenRequestEntityModel = mapper.toUiRestModel(service.getMapping(organization, repository));
        return Response.ok(tokenRequestEntityModel).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("organization") String organization,
                           @PathParam("repository") String repository,
                           @NotNull @Valid @IdentityMappingToken UiOIDCTokenRequestEntityModel tokenRequestEntityModel) {
        // The body is annotated non-null, cascaded-valid and @IdentityMappingToken; the mapped
        // entity replaces the repository's mapping, and the reply is 204 No Content with no body.
        service.updateMapping(organization, repository, mapper.toEntity(tokenRequestEntityModel));
        return Response.noContent().build();
    }
}
