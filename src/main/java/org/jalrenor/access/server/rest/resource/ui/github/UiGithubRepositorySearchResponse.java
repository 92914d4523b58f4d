/*
 * Holds one page of repository search results, with the pagination reduced to just its last page
 * number.
 */
package org.jalrenor.access.server.rest.resource.ui.github;

import java.util.List;

import org.jalrenor.access.server.model.integration.github.GithubRepository;

public record UiGithubRepositorySearchResponse(
        List<GithubRepository> repositories,
        int lastPage,
        int totalCount,
        int totalConnected,
        int prThreshold
) {}
