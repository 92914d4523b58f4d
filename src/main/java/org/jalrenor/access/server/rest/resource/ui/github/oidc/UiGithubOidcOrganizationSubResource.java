/*
 * Handles organization-scoped GitHub OIDC operations: bulk creation across chosen or all
 * repositories, opening and syncing a per-repository integration pull request, and deleting an
 * integration. Creation goes through the GitHub service and pull request work goes through the
 * pull request service. Identity mapping paths are delegated to a further sub-resource through a
 * locator. The class carries no @Path itself and is reached from the top-level GitHub OIDC
 * resource's {organization} locator.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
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
import org.jalrenor.access.server.service.integration.github.GithubPR;
import org.jalrenor.access.server.service.integration.github.GithubPRData;
import org.jalrenor.access.server.service.integration.github.GithubPullRequestService;
import org.jalrenor.access.server.service.integration.github.GithubService;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.stereotype.Component;

@Component
@Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
@Authorized(AuthorizationType.IMPERSONATION_ADMIN)
@Slf4j
public class UiGithubOidcOrganizationSubResource {
    private final UiGithubIdentityMappingSubResource uiGithubIdentityMappingSubResource;
    private final GithubService service;
    private final GithubPullRequestService githubPullRequestService;
    private final UiOIDCRestMapper mapper;

    public UiGithubOidcOrganizationSubResource(UiGithubIdentityMappingSubResource uiGithubIdentityMappingSubResource,
                                               GithubService service, GithubPullRequestService githubPullRequestService,
                                               UiOIDCRestMapper mapper) {
        this.uiGithubIdentityMappingSubResource = uiGithubIdentityMappingSubResource;
        this.service = service;
        this.githubPullRequestService = githubPullRequestService;
        this.mapper = mapper;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(@PathParam("organization") String organization,
                           @Valid UiCreateGithubOIDCRequest request,
                           @QueryParam("async") boolean async,
                           @HeaderParam("X-JFrog-Override-Base-Url") String baseUrl) {
        var tokenSpec = mapper.toEntity(request.identityMappingTokenSpec());
        List<GithubPR> prs;
        // With all=true the service is given only the organization and not a repository list; a
        // null filter is replaced by an empty string so the service never receives null.
        if (request.all()) {
            prs = service.createOIDCIntegrationsForAllRepositories(
                    organization, tokenSpec, request.withPRs(),
                    Optional.ofNullable(request.filter()).orElse(""), baseUrl, async);
        } else {
            // This branch always passes true for async, whatever the query parameter says; the
            // request's isValidRepositories constraint requires a non-empty list when all is
            // false.
            prs = service.createOIDCIntegrations(mapper.toEntity(request.repositories()),
                    tokenSpec, request.withPRs(), true, baseUrl);
        }

        return Response.ok(new UiCreateGithubResponse(prs, request.withPRs())).build();
    }

    @POST
    @Path("{repository}/pull_request")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createPullRequest(@PathParam("organization") String organization,
                                      @PathParam("repository") String repository,
                                      @HeaderParam("X-JFrog-Override-Base-Url") String baseUrl) {
        log.debug("Creating OIDC integration pull request for repository: {}/{}", organization, repository);
        // The base URL override header is forwarded unchanged and is null when absent; the created
        // pull request data is returned with 201 Created.
        GithubPRData pullRequest = githubPullRequestService.createPullRequest(organization, repository, baseUrl);
        return Response.status(Response.Status.CREATED).entity(pullRequest).build();
    }

    @POST
    @Path("{repository}/pull_request/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public Response sync(@PathParam("organization") String organization,
                         @PathParam("repository") String repository) {
        log.debug("Syncing OIDC integration for repository: {}/{}", organization, repository);
        // Sync only asks the pull request service for the repository's current pull request data
        // and returns it with 200; the endpoint takes no body.
        GithubPRData pr = githubPullRequestService.getPullRequest(organization, repository);
        return Response.ok(pr).build();
    }

    @DELETE
    @Path("{repository}")
    public Response delete(@PathParam("organization") String organization,
                           @PathParam("repository") String repository) {
        log.debug("Deleting OIDC integration for repository: {}/{}", organization, repository);
        // Removes the repository's integration and answers 204 No Content.
        service.deleteOIDCIntegration(organization, repository);
        return Response.noContent().build();
    }

    /**
     * Sub-resource locator: identity mapping GET and PUT requests for a repository go to the
     * injected sub-resource, which reads both organization and repository from this path.
     */
    @Path("{repository}/identity_mappings")
    public UiGithubIdentityMappingSubResource identityMappingSubResource() {
        return uiGithubIdentityMappingSubResource;
    }
}
