/*
 * Request body for creating GitHub OIDC integrations, read from snake_case JSON, carrying either
 * an explicit repository list or the all flag.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;

import java.util.List;

import org.jalrenor.access.server.rest.resource.ui.oidc.UiOIDCTokenRequestEntityModel;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record UiCreateGithubOIDCRequest(
    @Valid List<UiGithubRepository> repositories,
    @Valid UiOIDCTokenRequestEntityModel identityMappingTokenSpec,
    boolean withPRs,
    boolean all,
    String filter
) {
    /**
     * Bean Validation reads this getter as a property: all=true always passes, otherwise a null or
     * empty repositories list fails.
     */
    @AssertTrue(message = "repositories list cannot be empty when all=false")
    public boolean isValidRepositories() {
        return all || (repositories != null && !repositories.isEmpty());
    }
}
