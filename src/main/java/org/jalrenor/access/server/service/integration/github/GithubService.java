/*
 * Drives the GitHub App integration. It lists installations and repositories through GithubClient.
 * For each chosen repository it creates or reuses one OIDC provider per organization and creates
 * or updates one identity mapping per repository in OIDCService, then records the link in
 * GithubIntegrationStore. Pull requests go through GithubPullRequestService, either inline or on
 * one daemon thread that runs background requests one at a time in submission order. integrate
 * writes the provider and mapping before the store record, and deleteOIDCIntegration removes them
 * before the record. Methods that need the app configured throw through installations();
 * getRepositories and getOrganizations return empty lists instead.
 */
package org.jalrenor.access.server.service.integration.github;

import jakarta.annotation.PreDestroy;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.BadRequestException;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.IdentityMapping;
import org.jalrenor.access.server.model.OIDCConfig;
import org.jalrenor.access.server.model.integration.github.GithubInstallationSessionWithUrl;
import org.jalrenor.access.server.model.integration.github.GithubRepository;
import org.jalrenor.access.server.model.integration.github.SearchReposPaginationInfo;
import org.jalrenor.access.server.model.integration.github.SearchReposResults;
import org.jalrenor.access.server.service.auth.oidc.OIDCService;
import org.jalrenor.access.server.service.oidc.OIDCUtils;
import org.jalrenor.access.server.service.token.OIDCTokenRequestEntityModel;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The GitHub App's installations and repositories, and the repositories' OIDC integrations: for a
 * repository, an OIDC provider of its organization (GitHub's workflow token issuer, strict to the
 * organization) and an identity mapping that matches the repository's tokens, with an optional
 * pull request that adds a token-exchange workflow.
 */
@Slf4j
@Service
public class GithubService {

    /**
     * Integrating more repositories than this at once opens no pull requests.
     */
    public static final int PR_THRESHOLD = 20;
    /**
     * Combined with toName, organization "my org" gets the provider "github-my-org".
     */
    private static final String PROVIDER_PREFIX = "github-";

    private final GithubClient githubClient;
    private final GithubIntegrationStore integrations;
    private final GithubPullRequestService pullRequestService;
    private final OIDCService oidcService;
    /**
     * The page where a user installs the app. getInstallationSessionDataWithBaseUrl appends the
     * state parameter to it.
     */
    private final String installationUrl;
    /**
     * Issuer URL set on each provider this service creates.
     */
    private final String oidcIssuerUrl;
    private final SecureRandom random = new SecureRandom();
    /**
     * A single worker queues background pull requests and opens them one by one. The thread is a
     * daemon, so it does not by itself keep the JVM running.
     */
    private final ExecutorService pullRequests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "github-pull-requests");
        thread.setDaemon(true);
        return thread;
    });

    public GithubService(GithubClient githubClient, GithubIntegrationStore integrations, GithubPullRequestService pullRequestService,
                         OIDCService oidcService,
                         @Value("${access.github.installation-url:https://github.com/apps/access-oidc/installations/new}") String installationUrl,
                         @Value("${access.github.oidc-issuer-url:https://token.actions.githubusercontent.com}") String oidcIssuerUrl) {
        this.githubClient = githubClient;
        this.integrations = integrations;
        this.pullRequestService = pullRequestService;
        this.oidcService = oidcService;
        this.installationUrl = installationUrl;
        this.oidcIssuerUrl = oidcIssuerUrl;
    }

    @PreDestroy
    void stop() {
        // Interrupts the worker and drops any queued pull requests. Those repositories stay
        // integrated, but their pull requests are not opened.
        pullRequests.shutdownNow();
    }

    /**
     * Every repository of every installation.
     */
    public List<GithubRepository> getRepositories() {
        // Without app credentials this returns an empty list rather than the BadRequestException
        // that installations() throws.
        if (!githubClient.isConfigured()) {
            return List.of();
        }
        // Merges the repositories of all installations and sorts them by "organization/name" in
        // case-sensitive String order.
        return githubClient.getInstallations().stream()
                .flatMap(installation -> githubClient.getRepositories(installation).stream())
                .sorted(Comparator.comparing(GithubService::fullName))
                .toList();
    }

    /**
     * A page of the organization's repositories whose name contains the filter (ignoring case).
     *
     * @throws NotFoundException when the app is not installed on the organization
     */
    public SearchReposResults searchRepositories(String organization, String filter, int page, int limit) {
        // Throws NotFoundException for an organization without an installation, or
        // BadRequestException when the app is not configured.
        List<GithubRepository> matching = repositoriesOf(organization, filter);
        // Ceiling division: 45 matches with limit 20 give lastPage 3, and no matches give 0.
        int lastPage = (matching.size() + limit - 1) / limit;
        // Pages count from 1, so page 2 with limit 20 skips 20 repositories and takes up to 20.
        // The long cast keeps the product from overflowing int.
        List<GithubRepository> onPage = matching.stream().skip((long) (page - 1) * limit).limit(limit).toList();
        // Counts integrated repositories over all matches, not just this page, with one store
        // lookup per match.
        int connected = (int) matching.stream().filter(repository -> integrations.find(repository.organization(), repository.name()).isPresent()).count();
        // Next page is 0 on the last page or beyond it: page 2 of 3 gives 3, and page 3 of 3 gives
        // 0. PR_THRESHOLD is passed along in the result.
        return new SearchReposResults(onPage, new SearchReposPaginationInfo(page, limit, page < lastPage ? page + 1 : 0, lastPage),
                matching.size(), connected, PR_THRESHOLD);
    }

    /**
     * The logins of the organizations (and users) that installed the app.
     */
    public List<String> getOrganizations() {
        if (!githubClient.isConfigured()) {
            return List.of();
        }
        // Account logins, sorted in case-sensitive natural order.
        return githubClient.getInstallations().stream().map(GithubClient.Installation::account).sorted().toList();
    }

    /**
     * @throws NotFoundException when no installation is of the account with this GitHub id
     */
    public String getOrganizationByExternalId(String externalId) {
        // Account ids are compared as exact strings, and the first match wins. When the app is not
        // configured this throws BadRequestException instead.
        return installations().stream()
                .filter(installation -> installation.accountId().equals(externalId))
                .map(GithubClient.Installation::account)
                .findFirst()
                .orElseThrow(() -> new NotFoundException("No GitHub App installation of the account " + externalId));
    }

    public boolean installationsExists() {
        // isConfigured is checked first, so getInstallations is never called without credentials.
        return githubClient.isConfigured() && !githubClient.getInstallations().isEmpty();
    }

    /**
     * Begins an installation of the app: a new secret, which the installation URL carries as its
     * state. Nothing is kept: the base URL the user came from is not used.
     */
    public GithubInstallationSessionWithUrl getInstallationSessionDataWithBaseUrl(String baseUrl) {
        // 16 bytes from SecureRandom, hex-encoded into a 32-character secret.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String secret = HexFormat.of().formatHex(bytes);
        // Uses "&" when the configured URL already carries a query string, and "?" otherwise.
        String separator = installationUrl.contains("?") ? "&" : "?";
        return new GithubInstallationSessionWithUrl(secret, installationUrl + separator + "state=" + secret);
    }

    public List<GithubOIDCConfig> getOIDCIntegrations() {
        return integrations.list();
    }

    /**
     * Integrates each repository (or changes its token spec when it has an integration), then,
     * with {@code withPRs}, opens each one's pull request: in the background when {@code async}.
     *
     * @throws BadRequestException when the token spec is missing, or pull requests are asked for and no base URL is known
     */
    public List<GithubPR> createOIDCIntegrations(List<GithubRepository> repositories, OIDCTokenRequestEntityModel tokenSpec,
                                                 boolean withPRs, boolean async, String baseUrl) {
        // Checked before anything is written, so a missing spec leaves no provider or mapping
        // behind.
        if (tokenSpec == null) {
            throw new BadRequestException("identity_mapping_token_spec is required");
        }
        if (withPRs) {
            // Called only for its exception: a missing base URL fails the whole call before any
            // repository is integrated. The value is discarded, and each pull request resolves it
            // again.
            pullRequestService.resolveBaseUrl(baseUrl);
        }
        // A null list integrates nothing, and with withPRs it returns an empty list.
        List<GithubRepository> repos = repositories == null ? List.of() : repositories;
        // Every repository is integrated before any pull request is opened. If one throws, the
        // loop stops: earlier repositories stay integrated and no pull requests are opened.
        repos.forEach(repository -> integrate(repository, tokenSpec));
        if (!withPRs) {
            return List.of();
        }
        // One result per repository, in input order. Inline calls give CREATED or FAILED, and
        // queued ones give PENDING; a queued request's own outcome is not returned to the caller.
        return repos.stream().map(repository -> async ? openInBackground(repository, baseUrl) : open(repository, baseUrl)).toList();
    }

    /**
     * Integrates every repository of the organization whose name contains the filter; pull requests
     * only when they are at most {@link #PR_THRESHOLD}.
     */
    public List<GithubPR> createOIDCIntegrationsForAllRepositories(String organization, OIDCTokenRequestEntityModel tokenSpec,
                                                                   boolean withPRs, String filter, String baseUrl, boolean async) {
        List<GithubRepository> repositories = repositoriesOf(organization, filter);
        // Over the threshold, withPRs turns off. For example, 21 matches are all integrated and
        // the result is an empty list.
        return createOIDCIntegrations(repositories, tokenSpec, withPRs && repositories.size() <= PR_THRESHOLD, async, baseUrl);
    }

    /**
     * Deletes the repository's identity mapping, and its organization's provider when no mapping
     * is left.
     *
     * @throws NotFoundException when the repository has no integration
     */
    public void deleteOIDCIntegration(String organization, String repository) {
        // Throws NotFoundException before anything is deleted.
        GithubOIDCConfig integration = integrations.get(organization, repository);
        // If the provider is already gone, only the store record is removed.
        if (oidcService.getOIDCConfig(integration.providerName()).isPresent()) {
            try {
                oidcService.deleteIdentityMapping(integration.providerName(), integration.identityMappingName());
            } catch (NotFoundException e) {
                log.debug("Identity mapping {} was deleted already", integration.identityMappingName());
            }
            // The provider is shared by the organization's integrated repositories, so it is
            // deleted only when its mapping count is zero.
            if (oidcService.countMappings(integration.providerName(), null) == 0) {
                oidcService.deleteOIDCConfig(integration.providerName());
            }
        }
        // The record is removed last, so a failure above leaves it in place and the delete can be
        // retried.
        integrations.remove(organization, repository);
    }

    /**
     * @throws NotFoundException when the repository has no integration
     */
    public OIDCTokenRequestEntityModel getMapping(String organization, String repository) {
        GithubOIDCConfig integration = integrations.get(organization, repository);
        // Reads the token spec from the live mapping in OIDCService, not from a stored copy.
        return oidcService.getIdentityMappingByName(integration.providerName(), integration.identityMappingName()).tokenSpec();
    }

    /**
     * @throws NotFoundException when the repository has no integration
     */
    public void updateMapping(String organization, String repository, OIDCTokenRequestEntityModel tokenSpec) {
        GithubOIDCConfig integration = integrations.get(organization, repository);
        IdentityMapping mapping = oidcService.getIdentityMappingByName(integration.providerName(), integration.identityMappingName());
        // Changes only the token spec and the project key derived from its scope; name, claims and
        // priority are kept.
        oidcService.updateIdentityMapping(integration.providerName(), integration.identityMappingName(), mapping.toBuilder()
                .tokenSpec(tokenSpec).projectKey(OIDCUtils.resolveProjectKey(tokenSpec.getScope())).build());
    }

    private void integrate(GithubRepository repository, OIDCTokenRequestEntityModel tokenSpec) {
        String organization = repository.organization();
        // One provider per organization, keeping case: "Acme Corp" becomes "github-Acme-Corp".
        String providerName = PROVIDER_PREFIX + toName(organization);
        // An existing provider is reused as it is, so its issuer and description are not
        // refreshed.
        if (oidcService.getOIDCConfig(providerName).isEmpty()) {
            oidcService.createOIDCConfig(OIDCConfig.builder()
                    .name(providerName)
                    .providerType(OIDCService.PROVIDER_TYPE_GITHUB)
                    .issuerUrl(oidcIssuerUrl)
                    .tokenIssuer(organization)
                    .strictConfiguration(true)
                    .description("GitHub organization " + organization)
                    .build());
        }
        // The mapping name comes from the repository name alone. Same-named repositories of two
        // organizations get the same mapping name, each under its own provider.
        String mappingName = toName(repository.name());
        // Matches tokens whose repository claim equals "organization/name", such as "acme/api",
        // with priority 1.
        IdentityMapping mapping = IdentityMapping.builder()
                .name(mappingName)
                .description("GitHub repository " + fullName(repository))
                .claims(Map.of("repository", fullName(repository)))
                .tokenSpec(tokenSpec)
                .priority(1)
                .projectKey(OIDCUtils.resolveProjectKey(tokenSpec.getScope()))
                .build();
        // Names are compared ignoring case, so running again updates the mapping instead of adding
        // a second one.
        boolean exists = oidcService.getAllIdentityMappings(providerName).stream().anyMatch(existing -> existing.name().equalsIgnoreCase(mappingName));
        if (exists) {
            oidcService.updateIdentityMapping(providerName, mappingName, mapping);
        } else {
            oidcService.createIdentityMapping(providerName, mapping);
        }
        // The record below is built anew, so a pull request from an earlier run is carried over
        // explicitly.
        GithubPRData pullRequest = integrations.find(organization, repository.name()).map(GithubOIDCConfig::pullRequest).orElse(null);
        // Refreshes the URL, installation id and default branch from the repository as just
        // listed.
        integrations.put(GithubOIDCConfig.builder()
                .organization(organization)
                .repository(repository.name())
                .repositoryUrl(repository.url())
                .installationId(repository.installationId())
                .defaultBranch(repository.defaultBranch())
                .providerName(providerName)
                .identityMappingName(mappingName)
                .pullRequest(pullRequest)
                .build());
    }

    private GithubPR open(GithubRepository repository, String baseUrl) {
        try {
            GithubPRData pullRequest = pullRequestService.createPullRequest(repository.organization(), repository.name(), baseUrl);
            return new GithubPR(repository.organization(), repository.name(), GithubPR.CREATED, pullRequest.url(), null);
        } catch (RuntimeException e) {
            log.warn("Could not open the pull request of {}: {}", fullName(repository), e.getMessage());
            return new GithubPR(repository.organization(), repository.name(), GithubPR.FAILED, null, e.getMessage());
        }
    }

    private GithubPR openInBackground(GithubRepository repository, String baseUrl) {
        // The task's GithubPR is discarded. Success shows only as the pull request stored on the
        // integration, and failure only as a logged warning.
        pullRequests.submit(() -> open(repository, baseUrl));
        return new GithubPR(repository.organization(), repository.name(), GithubPR.PENDING, null, null);
    }

    private List<GithubRepository> repositoriesOf(String organization, String filter) {
        // Organizations are matched against installation accounts ignoring case, and the first
        // match wins.
        GithubClient.Installation installation = installations().stream()
                .filter(candidate -> candidate.account().equalsIgnoreCase(organization))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("The GitHub App is not installed on " + organization));
        // A null filter becomes "", which every name contains, so every repository matches.
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String nameFilter = StringUtils.defaultString(filter).toLowerCase(Locale.ROOT);
        // Sorted by lowercased name, so names that differ only in case sort together.
        return githubClient.getRepositories(installation).stream()
                .filter(repository -> repository.name().toLowerCase(Locale.ROOT).contains(nameFilter))
                .sorted(Comparator.comparing(repository -> repository.name().toLowerCase(Locale.ROOT)))
                .toList();
    }

    private List<GithubClient.Installation> installations() {
        // Turns a missing app configuration into BadRequestException for every method that reaches
        // installations through here.
        if (!githubClient.isConfigured()) {
            throw new BadRequestException("The GitHub App is not configured (access.github.app-id, access.github.app-private-key-file)");
        }
        return githubClient.getInstallations();
    }

    /**
     * The name as an OIDC provider or mapping name: characters other than letters, digits, '.',
     * '_' and '-' become '-'.
     */
    private static String toName(String name) {
        // Example: "my repo!" becomes "my-repo-", and null becomes "".
        String cleaned = StringUtils.defaultString(name).replaceAll("[^A-Za-z0-9._-]", "-");
        // A name must start with a letter or digit: ".github" becomes "r.github", and "" becomes
        // "r".
        return cleaned.matches("[A-Za-z0-9].*") ? cleaned : "r" + cleaned;
    }

    private static String fullName(GithubRepository repository) {
        return repository.organization() + "/" + repository.name();
    }
}
