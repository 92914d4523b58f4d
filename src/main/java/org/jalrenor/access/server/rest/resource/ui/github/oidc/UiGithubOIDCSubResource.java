/*
 * Top-level UI endpoints for GitHub OIDC integrations: listing all configurations, creating
 * integrations for a repository list, and handing organization-scoped paths to the organization
 * sub-resource. Request models are translated into service entities by the shared mapper before
 * the GitHub service is called. Each dependency is injected through the constructor and held in a
 * final field.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.resource.ui.oidc.UiOIDCRestMapper;
import org.jalrenor.access.server.service.integration.github.GithubOIDCConfig;
import org.jalrenor.access.server.service.integration.github.GithubService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Component
@Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
@Authorized(AuthorizationType.IMPERSONATION_ADMIN)
@Slf4j
public class UiGithubOIDCSubResource {

    private final UiGithubOidcOrganizationSubResource uiGithubOidcOrganizationSubResource;
    private final GithubService service;
    private final UiOIDCRestMapper mapper;

    public UiGithubOIDCSubResource(UiGithubOidcOrganizationSubResource uiGithubOidcOrganizationSubResource,
                                   GithubService service, UiOIDCRestMapper mapper) {
        this.uiGithubOidcOrganizationSubResource = uiGithubOidcOrganizationSubResource;
        this.service = service;
        this.mapper = mapper;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAll() {
        // Returns every configuration the service reports, wrapped so the JSON body is an object
        // with a configurations field rather than a bare array.
        List<GithubOIDCConfig> oidcIntegrations = service.getOIDCIntegrations();
        return Response.ok(new UiGithubOIDCConfigResponse(oidcIntegrations)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@Valid UiCreateGithubOIDCRequest oidcConfigRestModel,
                           @QueryParam("async") Boolean async,
                           @HeaderParam("X-JFrog-Override-Base-Url") String baseUrl) {
        // The async query parameter is a nullable Boolean, so an absent parameter becomes true;
        // only an explicit async=false requests the other path.
        var tokenSpec = mapper.toEntity(oidcConfigRestModel.identityMappingTokenSpec());
        var prs = service.createOIDCIntegrations(
                mapper.toEntity(oidcConfigRestModel.repositories()),
                tokenSpec,
                oidcConfigRestModel.withPRs(),
                Optional.ofNullable(async).orElse(true),
                baseUrl);
        // prTriggered mirrors the request's withPRs flag rather than being derived from the
        // returned pull request list.
        return Response.ok(new UiCreateGithubResponse(
                prs,
                oidcConfigRestModel.withPRs())).build();
    }

    /**
     * Sub-resource locator with no HTTP method: requests under {organization} are dispatched to
     * the injected organization sub-resource, which reads the organization path parameter itself.
     */
    @Path("{organization}")
    public UiGithubOidcOrganizationSubResource organizationSubResource() {
        return uiGithubOidcOrganizationSubResource;
    }
}
