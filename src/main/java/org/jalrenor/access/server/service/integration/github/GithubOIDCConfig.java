package org.jalrenor.access.server.service.integration.github;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

/**
 * A repository's OIDC integration: the OIDC provider of its organization and the identity mapping
 * that matches the repository's workflow tokens, with the pull request that added the workflow.
 */
@Builder(toBuilder = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record GithubOIDCConfig(String organization,
                               String repository,
                               String repositoryUrl,
                               String installationId,
                               String defaultBranch,
                               String providerName,
                               String identityMappingName,
                               GithubPRData pullRequest) {
}
