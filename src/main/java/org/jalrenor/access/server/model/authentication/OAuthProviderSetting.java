package org.jalrenor.access.server.model.authentication;

import lombok.Builder;

/**
 * An OAuth provider users log in with (github, google, openid or cloudfoundry): this server's
 * client id and secret there, and the provider's authorization, token and user-info (api) URLs.
 * The user's name and email are read from the user info's usernameAttribute and emailAttribute.
 * A stored client secret is encrypted.
 */
@Builder(toBuilder = true)
public record OAuthProviderSetting(
        String name,
        boolean enabled,
        String providerType,
        String clientId,
        String clientSecret,
        String apiUrl,
        String authUrl,
        String tokenUrl,
        String basicUrl,
        String domain,
        boolean pkce,
        boolean useDefaultProxy,
        boolean autoUserCreation,
        boolean allowUserToAccessProfile,
        String usernameAttribute,
        String emailAttribute,
        boolean central
) {
}
