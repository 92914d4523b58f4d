/*
 * One GitHub repository as sent by the UI in snake_case JSON; every field except id must be
 * non-blank, url must also be a valid URL, and the builder lets code construct instances field by
 * field.
 */
package org.jalrenor.access.server.rest.resource.ui.github.oidc;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.validation.constraints.NotBlank;

import lombok.Builder;

import org.hibernate.validator.constraints.URL;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record UiGithubRepository(
    String id,
    @NotBlank(message = "is empty")
    String name,

    @NotBlank(message = "is empty")
    @URL(message = "is not a valid URL")
    String url,

    @NotBlank(message = "is empty")
    String installationId,

    @NotBlank(message = "is empty")
    String organization,

    @NotBlank(message = "is empty")
    String defaultBranch
) {
}
