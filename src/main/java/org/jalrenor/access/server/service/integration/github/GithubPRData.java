package org.jalrenor.access.server.service.integration.github;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * A pull request that adds the OIDC token-exchange workflow to a repository, as GitHub reports it
 * (state "open" or "closed").
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record GithubPRData(String organization, String repository, int number, String url, String state, boolean merged) {
}
