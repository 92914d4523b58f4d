/*
 * Serves the GitHub integration endpoints under /ui/github as a Spring component that is
 * registered only when SaasCondition matches. The entitlement and authorization annotations sit on
 * the class, so they cover every endpoint. Repository, organization, installation and session
 * requests are delegated to GithubService. Dependabot settings are written and read through
 * EnvironmentServiceV2, and the oidc path is handed to a sub-resource. The only fields are final
 * injected services, so no request state is kept between calls.
 */
package org.jalrenor.access.server.rest.resource.ui.github;

import jakarta.validation.Valid;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.integration.github.GithubInstallationSessionWithUrl;
import org.jalrenor.access.server.model.integration.github.SearchReposPaginationInfo;
import org.jalrenor.access.server.model.integration.github.SearchReposResults;
import org.jalrenor.access.server.rest.filter.AuthorizationType;
import org.jalrenor.access.server.rest.filter.Authorized;
import org.jalrenor.access.server.rest.filter.Entitled;
import org.jalrenor.access.server.rest.resource.ui.github.oidc.UiGithubOIDCSubResource;
import org.jalrenor.access.server.service.environments.EnvironmentServiceV2;
import org.jalrenor.access.server.service.integration.github.GithubService;
import org.jalrenor.access.server.service.saas.SaasCondition;
import org.jalrenor.common.platform.subscription.SubscriptionType;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(SaasCondition.class)
@Path("/ui/github")
@Entitled(subscriptionType = SubscriptionType.ENTERPRISE_XRAY_TEAM)
@Authorized(AuthorizationType.IMPERSONATION_ADMIN)
@Slf4j
public class UiGithubResource {

    /**
     * The same injected instance is returned by the oidc locator for every request.
     */
    private final UiGithubOIDCSubResource uiGithubOIDCSubResource;
    private final GithubService githubService;
    private final EnvironmentServiceV2 environmentServiceV2;

    public UiGithubResource(UiGithubOIDCSubResource uiGithubOIDCSubResource,
                            GithubService githubService,
                            EnvironmentServiceV2 environmentServiceV2) {
        this.uiGithubOIDCSubResource = uiGithubOIDCSubResource;
        this.githubService = githubService;
        this.environmentServiceV2 = environmentServiceV2;
    }

    @GET
    @Path("repositories")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRepositories() {
        return Response.ok(githubService.getRepositories()).build();
    }

    @POST
    @Path("repositories/{organization}/search")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response searchRepositories(@PathParam("organization") String organization, @Valid GithubRepoSearchRequest request) {
        // Trimming means a whitespace-only organization such as "  " is rejected just like an
        // empty one.
        if (organization == null || organization.trim().isEmpty()) {
            throw new IllegalArgumentException("GitHub organization must be provided.");
        }

        SearchReposResults results;
        try {
            results = githubService.searchRepositories(organization, request.filter(), request.page(), request.limit());
        } catch (Exception e) {
            // Errors are logged and answered with an empty result instead of being rethrown.
            log.error("Error searching GitHub repositories for organization {}: {}", organization, e.getMessage());
            // The error line carries only the message; the stack trace appears only when debug
            // logging is on.
            log.debug(e.getMessage(), e);
            // With every count and pagination value at zero, the response reports lastPage 0 and
            // totalCount 0, so the client sees an empty page rather than a failure.
            results = new SearchReposResults(Collections.emptyList(), new SearchReposPaginationInfo(0, 0, 0, 0), 0, 0, 0);
        }
        // Of the pagination data only lastPage is passed on; the other pagination values are not
        // included in the response.
        return Response.ok(new UiGithubRepositorySearchResponse(results.repositories(), results.pagination().lastPage(), results.totalCount(), results.totalConnected(), results.prThreshold())).build();
    }

    @GET
    @Path("orgs")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganizations() {
        return Response.ok(githubService.getOrganizations()).build();
    }

    @GET
    @Path("orgs/{externalId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getOrganization(@PathParam("externalId") String externalId) {
        // Unlike the organization check in the search endpoint, this check does not trim, so a
        // whitespace-only ID is passed on to the service.
        if (externalId == null || externalId.isEmpty()) {
            throw new IllegalArgumentException("GitHub organization external ID must be provided.");
        }
        String organizationByExternalId = githubService.getOrganizationByExternalId(externalId);
        return Response.ok(new GithubOrganization(organizationByExternalId)).build();
    }

    /**
     * Having no HTTP method annotation makes this a sub-resource locator: requests under
     * /ui/github/oidc are dispatched to the returned object's own methods.
     */
    @Path("oidc")
    public UiGithubOIDCSubResource oidcGithubResource() {
        return uiGithubOIDCSubResource;
    }

    @GET
    @Path("installations/_/exists")
    @Produces(MediaType.APPLICATION_JSON)
    public Response installationsExists() {
        boolean exists = githubService.installationsExists();
        return Response.ok(new IntegrationExistsResponse(exists)).build();
    }

    @GET
    @Path("session_installation_id")
    public Response sessionInstallationID(@HeaderParam("X-JFrog-Override-Base-Url") String baseUrl) {
        GithubInstallationSessionWithUrl sessionDataWithUrl = githubService.getInstallationSessionDataWithBaseUrl(baseUrl);
        // The session data's secret is sent as sessionKey; the snake-case naming on the record
        // serializes the fields as session_key and central_url.
        GithubSessionInstallation installationSessionData = new GithubSessionInstallation(sessionDataWithUrl.secret(), sessionDataWithUrl.centralUrl());
        return Response.ok(installationSessionData).build();
    }

    @PUT
    @Path("dependabot/config")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response setDependabotConfig(UiGithubDependabotConfigModel dependabotConfigModel) {
        // A request with no body arrives as null and is turned into an IllegalArgumentException
        // before anything is stored.
        if (dependabotConfigModel == null) {
            throw new IllegalArgumentException("GitHub Dependabot configuration must be provided.");
        }
        // Only the enable flag is stored; the response echoes the request model back.
        environmentServiceV2.setDependabotConfig(dependabotConfigModel.isEnable());
        log.debug("GitHub Dependabot configuration set: enabled={}", dependabotConfigModel.isEnable());
        return Response.status(Response.Status.OK).entity(dependabotConfigModel).build();
    }

    @GET
    @Path("dependabot/config")
    @Produces(MediaType.APPLICATION_JSON)
    public UiGithubDependabotConfigModel getDependabotConfig() {
        Map<String, String> dependabotConfig = environmentServiceV2.getDependabotConfig();
        if (dependabotConfig == null) {
            // The builder's default leaves enable false when no config exists.
            return UiGithubDependabotConfigModel.builder().build();
        }
        return UiGithubDependabotConfigModel.builder()
                .enable(Boolean.parseBoolean(dependabotConfig.get(UiGithubDependabotConfigModel.GITHUB_DEPENDABOT_ENABLE)))
                .build();
    }
}
