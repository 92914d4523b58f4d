package org.jalrenor.access.rest.ui.security;

import lombok.Builder;
import lombok.Value;

/**
 * A SAML login link: the provider's name and login URL, and whether the login page goes there by
 * itself.
 */
@Value
@Builder
public class SamlAuthenticationDataRestModel {
    String name;
    String url;
    boolean autoRedirect;
}
