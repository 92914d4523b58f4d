package org.jalrenor.access.rest.ui.security;

import java.util.List;

import lombok.Builder;
import lombok.Value;

/**
 * What the login page shows: whether it offers "remember me" and password autocompletion, and the
 * OAuth and SAML login links.
 */
@Value
@Builder(builderClassName = "LoginRelatedDataBuilder")
public class LoginRelatedData {
    boolean canRememberMe;
    boolean passwordAutocompleteEnabled;
    List<OAuthAuthenticationDataRestModel> oauthProvidersUrlData;
    List<SamlAuthenticationDataRestModel> samlAuthenticationData;
}
