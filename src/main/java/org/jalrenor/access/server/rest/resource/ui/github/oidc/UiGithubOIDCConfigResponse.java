/*
 * Wraps the service's list of GitHub OIDC configurations as the GET response body.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import java.util.List;

import org.jalrenor.access.server.service.integration.github.GithubOIDCConfig;

public record UiGithubOIDCConfigResponse(List<GithubOIDCConfig> configurations) {
}
