package org.jalrenor.access.server.model.integration.github;

import java.util.List;

/**
 * A page of an organization's repositories: totalCount repositories match, totalConnected of them
 * have an OIDC integration; for at most prThreshold repositories at once are pull requests opened.
 */
public record SearchReposResults(List<GithubRepository> repositories,
                                 SearchReposPaginationInfo pagination,
                                 int totalCount,
                                 int totalConnected,
                                 int prThreshold) {
}
