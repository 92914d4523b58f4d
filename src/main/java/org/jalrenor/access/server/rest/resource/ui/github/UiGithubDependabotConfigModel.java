/*
 * Holds the dependabot enable flag and the config key it is stored under.
 */
package org.jalrenor.access.server.rest.resource.ui.github;

import lombok.Builder;
import lombok.Value;

@Builder
@Value
public class UiGithubDependabotConfigModel {
    /**
     * This key is read back from the environment service's config map in the GET endpoint.
     */
    public static final String GITHUB_DEPENDABOT_ENABLE = "github.dependabot.enable";
    boolean enable;
}
