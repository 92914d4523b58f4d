package org.jalrenor.access.rest.ui.security;

import lombok.Builder;
import lombok.Value;

/**
 * An OAuth login link: the provider's name and type, and the URL that starts the login.
 */
@Value
@Builder
public class OAuthAuthenticationDataRestModel {
    String name;
    String url;
    String type;
}
