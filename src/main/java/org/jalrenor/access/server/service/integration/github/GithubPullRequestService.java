/*
 * Opens, and later re-reads, the pull request that adds a token-exchange workflow to a repository
 * that already has an integration. createPullRequest loads the stored integration, resolves the
 * server address with resolveBaseUrl, renders the workflow YAML with workflow, and asks
 * GithubClient to open the pull request on a new branch off the default branch. getPullRequest
 * fetches the recorded pull request's current state from GitHub. Both write the GithubPRData they
 * get back into GithubIntegrationStore, so the integration holds the last pull request seen.
 * GithubService also calls resolveBaseUrl on its own, to fail early before it integrates anything.
 */
package org.jalrenor.access.server.service.integration.github;

import java.time.Instant;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.service.oidc.OIDCTokenService;
import org.jalrenor.access.server.service.platform.ArtifactoryConfigurationClient;
import org.springframework.stereotype.Service;

/**
 * Opens, in a repository with an OIDC integration, the pull request that adds a workflow which
 * exchanges the workflow's ID token for an access token of this server; and follows its state.
 */
@Slf4j
@Service
public class GithubPullRequestService {

    /**
     * Path inside the repository where the pull request adds the workflow file. It is
     * package-private, so it is visible within this package.
     */
    static final String WORKFLOW_PATH = ".github/workflows/oidc-token-exchange.yml";
    private static final String TITLE = "Add the OIDC token exchange workflow";

    private final GithubClient githubClient;
    /**
     * Per-repository integrations keyed by organization and repository. They supply the
     * installation id, default branch, provider name and mapping name, and they receive each pull
     * request seen.
     */
    private final GithubIntegrationStore integrations;
    /**
     * Supplies the platform's configured custom base URL, which is the fallback when the caller
     * passes no base URL.
     */
    private final ArtifactoryConfigurationClient platformConfiguration;

    public GithubPullRequestService(GithubClient githubClient, GithubIntegrationStore integrations,
                                    ArtifactoryConfigurationClient platformConfiguration) {
        this.githubClient = githubClient;
        this.integrations = integrations;
        this.platformConfiguration = platformConfiguration;
    }

    /**
     * @param baseUrl the server's address as the workflow reaches it; the platform's base URL when blank
     * @throws NotFoundException   when the repository has no integration
     * @throws BadRequestException when no base URL is known
     */
    public GithubPRData createPullRequest(String organization, String repository, String baseUrl) {
        // A repository with no integration fails here with NotFoundException, before anything is
        // sent to GitHub.
        GithubOIDCConfig integration = integrations.get(organization, repository);
        // The URL is resolved before GitHub is called, so a missing base URL fails with
        // BadRequestException and no branch or pull request is created.
        String serverUrl = resolveBaseUrl(baseUrl);
        // The stored integration's organization and repository names are sent, not the arguments.
        // A blank default branch falls back to "main". The branch name ends in the current epoch
        // second, so two calls for one repository within the same second produce the same branch
        // name.
        GithubPRData pullRequest = githubClient.openPullRequest(integration.installationId(), integration.organization(),
                integration.repository(), StringUtils.defaultIfBlank(integration.defaultBranch(), "main"),
                "oidc-token-exchange-" + Instant.now().getEpochSecond(), WORKFLOW_PATH, workflow(serverUrl, integration), TITLE,
                "Exchanges the workflow's OIDC ID token for an access token (provider `" + integration.providerName() + "`).");
        // Records the new pull request on the integration, changing only its pullRequest field, so
        // getPullRequest can find its number later.
        integrations.update(organization, repository, config -> config.toBuilder().pullRequest(pullRequest).build());
        log.info("Opened pull request {} in {}/{}", pullRequest.url(), organization, repository);
        return pullRequest;
    }

    /**
     * The pull request's current state, read from GitHub.
     *
     * @throws NotFoundException when the repository has no integration, or no pull request was opened
     */
    public GithubPRData getPullRequest(String organization, String repository) {
        GithubOIDCConfig integration = integrations.get(organization, repository);
        // An integration made without a pull request has none recorded, so number() is never read
        // from null.
        if (integration.pullRequest() == null) {
            throw new NotFoundException("No pull request was opened for GitHub repository " + organization + "/" + repository);
        }
        GithubPRData pullRequest = githubClient.getPullRequest(integration.installationId(), integration.organization(),
                integration.repository(), integration.pullRequest().number());
        // Writes the refreshed state back, for example a change from open to closed with merged
        // set, so the stored integration shows the last state read.
        integrations.update(organization, repository, config -> config.toBuilder().pullRequest(pullRequest).build());
        return pullRequest;
    }

    /**
     * @throws BadRequestException when neither is given
     */
    String resolveBaseUrl(String baseUrl) {
        // A non-blank argument wins. Otherwise the platform's custom base URL is used, or null
        // when that is unset.
        String resolved = StringUtils.defaultIfBlank(baseUrl, platformConfiguration.getCustomBaseUrl().orElse(null));
        // isBlank also covers null, so a missing argument and a missing configuration both end up
        // here.
        if (StringUtils.isBlank(resolved)) {
            throw new BadRequestException("The server's base URL is unknown: send it in the override base URL header, or set access.platform.custom-base-url");
        }
        // Example: " base/ " is trimmed to "base/" and then becomes "base". Only one trailing
        // slash is removed, so "base//" becomes "base/".
        return StringUtils.removeEnd(resolved.trim(), "/");
    }

    /**
     * Builds a manually dispatched job that has id-token write permission. The job fetches the
     * runner's OIDC ID token, then POSTs it with curl to the server's token endpoint as a token
     * exchange. The request names the integration's provider and identity mapping, and passes the
     * repository, commit, branch, job and run ids from the GitHub Actions environment. curl -f
     * fails the step on an HTTP error, and the response body is discarded.
     */
    private static String workflow(String serverUrl, GithubOIDCConfig integration) {
        // The four %s slots take, in order: the base URL, the grant type, the provider name and
        // the mapping name. The doubled backslashes in the text block become single ones in the
        // YAML, where they escape the JSON quotes and continue the curl line.
        return """
                name: OIDC token exchange
                on:
                  workflow_dispatch:
                permissions:
                  id-token: write
                  contents: read
                jobs:
                  token:
                    runs-on: ubuntu-latest
                    steps:
                      - name: Exchange the workflow's ID token for an access token
                        run: |
                          ID_TOKEN=$(curl -sSf -H "Authorization: bearer $ACTIONS_ID_TOKEN_REQUEST_TOKEN" "$ACTIONS_ID_TOKEN_REQUEST_URL" | jq -r .value)
                          curl -sSf -o /dev/null -X POST "%s/access/api/v1/oidc/token" -H "Content-Type: application/json" \\
                            -d "{\\"grant_type\\":\\"%s\\",\\"subject_token_type\\":\\"urn:ietf:params:oauth:token-type:id_token\\",\\"subject_token\\":\\"$ID_TOKEN\\",\\"provider_name\\":\\"%s\\",\\"identity_mapping_name\\":\\"%s\\",\\"repo\\":\\"$GITHUB_REPOSITORY\\",\\"revision\\":\\"$GITHUB_SHA\\",\\"branch\\":\\"$GITHUB_REF_NAME\\",\\"job_id\\":\\"$GITHUB_JOB\\",\\"run_id\\":\\"$GITHUB_RUN_ID\\"}"
                """.formatted(serverUrl, OIDCTokenService.TOKEN_EXCHANGE_GRANT_TYPE, integration.providerName(), integration.identityMappingName());
    }
}
