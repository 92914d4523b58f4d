package org.jalrenor.access.server.model.integration.github;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

/**
 * A repository that the GitHub App is installed on; installationId is the installation that
 * reaches it.
 */
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record GithubRepository(String id,
                               String name,
                               String url,
                               String installationId,
                               String organization,
                               String defaultBranch) {
}
