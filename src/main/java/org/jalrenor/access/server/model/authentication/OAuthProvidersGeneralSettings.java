package org.jalrenor.access.server.model.authentication;

import lombok.Builder;

/**
 * Whether OAuth login is on at all, and the name of the default provider.
 */
@Builder(toBuilder = true)
public record OAuthProvidersGeneralSettings(
        boolean enable,
        String defaultSetting
) {
}
