/*
 * Response for OIDC integration creation, written in snake_case: the pull requests returned by the
 * service and a flag that echoes the request's withPRs value.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import org.jalrenor.access.server.service.integration.github.GithubPR;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record UiCreateGithubResponse(List<GithubPR> githubPRList, boolean prTriggered) {
}
