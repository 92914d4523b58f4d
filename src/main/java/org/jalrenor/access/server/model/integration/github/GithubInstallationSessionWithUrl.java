package org.jalrenor.access.server.model.integration.github;

/**
 * A GitHub App installation about to begin: the secret that its callback carries back (as the
 * state), and the URL where the installation begins.
 */
public record GithubInstallationSessionWithUrl(String secret, String centralUrl) {
}
