package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * A SAML login link of the login page: the provider's name and login URL.
 */
@Value
@Builder
public class SamlAuthenticationUrlData {
    String name;
    String url;
    boolean autoRedirect;
}
