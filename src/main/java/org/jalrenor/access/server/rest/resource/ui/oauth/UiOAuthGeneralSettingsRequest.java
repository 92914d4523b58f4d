/*
 * Snake-case JSON body carrying the global OAuth enabled flag and a default setting string, used
 * both as the request body and as the response body.
 */
package org.jalrenor.access.server.rest.resource.ui.oauth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;

@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public record UiOAuthGeneralSettingsRequest(
        boolean enabled,
        String defaultSetting
) {}
