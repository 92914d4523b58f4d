package org.jalrenor.access.server.rest.resource.ui.github;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

// Github Session installation id.
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
record GithubSessionInstallation(
        String sessionKey,
        String centralUrl
) {}
