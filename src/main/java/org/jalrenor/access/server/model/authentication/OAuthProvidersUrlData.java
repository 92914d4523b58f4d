package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * An OAuth login link of the login page: the provider's name and type, and the URL that starts
 * the login at the provider.
 */
@Value
@Builder
public class OAuthProvidersUrlData {
    String name;
    String url;
    String type;
}
