package org.jalrenor.access.server.model.integration.github;

/**
 * One page of a repository search: nextPage is 0 on the last page, lastPage 0 when nothing was
 * found.
 */
public record SearchReposPaginationInfo(int page, int limit, int nextPage, int lastPage) {
}
