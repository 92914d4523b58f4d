/*
 * Holds the single organization name returned for an external-ID lookup.
 */
package org.jalrenor.access.server.rest.resource.ui.github;

public record GithubOrganization(
        String organization
) {
}
