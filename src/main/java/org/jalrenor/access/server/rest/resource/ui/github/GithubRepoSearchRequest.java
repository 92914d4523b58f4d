/*
 * Carries the filter and paging for a repository search, filling in defaults when page or limit is
 * missing.
 */
package org.jalrenor.access.server.rest.resource.ui.github;

import jakarta.validation.constraints.Min;

public record GithubRepoSearchRequest(
        String filter,
        @Min(value = 1, message = "Page number must be greater than 0") Integer page,
        @Min(value = 1, message = "Limit must be greater than 0") Integer limit
) {
    public static final int DEFAULT_PAGE = 1;
    public static final int DEFAULT_LIMIT = 10;

    public GithubRepoSearchRequest {
        page = page != null ? page : DEFAULT_PAGE;
        limit = limit != null ? limit : DEFAULT_LIMIT;
    }
}
