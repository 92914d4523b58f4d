/*
 * Carries the OAuth on/off switch and default setting as JSON with snake_case keys, such as
 * default_setting.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder
public record OAuthProviderGeneralSettingsRequest(
        boolean enabled,
        String defaultSetting
) {
}
