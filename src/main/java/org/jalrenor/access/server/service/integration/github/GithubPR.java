package org.jalrenor.access.server.service.integration.github;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

/**
 * The outcome of opening a repository's pull request: status CREATED (with its url), PENDING
 * (opened in the background) or FAILED (with the error).
 */
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record GithubPR(String organization, String repository, String status, String url, String error) {

    public static final String CREATED = "CREATED";
    public static final String PENDING = "PENDING";
    public static final String FAILED = "FAILED";
}
