/*
 * Keeps each repository's GithubOIDCConfig in a concurrent map under a lower-cased
 * "organization/repository" key, so every lookup, replace and remove matches names in any case.
 * Reads return the stored records as they are, and changes go through put, update or remove, all
 * keyed the same way.
 */
package org.jalrenor.access.server.service.integration.github;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.jalrenor.access.server.exception.NotFoundException;
import org.springframework.stereotype.Component;

/**
 * The repositories' OIDC integrations, kept in memory by organization and repository (ignoring
 * case).
 */
@Component
public class GithubIntegrationStore {

    private final Map<String, GithubOIDCConfig> integrations = new ConcurrentHashMap<>();

    public List<GithubOIDCConfig> list() {
        // Sorted by the lower-cased key, so the order does not depend on the map's iteration
        // order.
        return integrations.values().stream()
                .sorted(Comparator.comparing(config -> key(config.organization(), config.repository())))
                .toList();
    }

    public Optional<GithubOIDCConfig> find(String organization, String repository) {
        return Optional.ofNullable(integrations.get(key(organization, repository)));
    }

    /**
     * @throws NotFoundException when the repository has no integration
     */
    public GithubOIDCConfig get(String organization, String repository) {
        // Unlike find, a missing integration becomes a NotFoundException with the repository in
        // the message.
        return find(organization, repository).orElseThrow(() ->
                new NotFoundException("No OIDC integration for GitHub repository " + organization + "/" + repository));
    }

    public void put(GithubOIDCConfig config) {
        // Replaces any config whose organization and repository match, ignoring case.
        integrations.put(key(config.organization(), config.repository()), config);
    }

    /**
     * Changes the integration, if it still exists.
     */
    public void update(String organization, String repository, UnaryOperator<GithubOIDCConfig> change) {
        // Atomic for the key; nothing happens when the entry is gone, and a change that returns
        // null removes it.
        integrations.computeIfPresent(key(organization, repository), (key, config) -> change.apply(config));
    }

    public void remove(String organization, String repository) {
        integrations.remove(key(organization, repository));
    }

    private static String key(String organization, String repository) {
        // "Acme" and "Web" give "acme/web"; Locale.ROOT keeps the lower-casing the same whatever
        // the default locale.
        return (organization + "/" + repository).toLowerCase(Locale.ROOT);
    }
}
