package org.jalrenor.access.server.rest.resource.ui.github;

/**
 * DTO for exposing the external URI to the UI.
 */
record GithubExternalUri(String externalUri) {
}
