package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * Login through a proxy that authenticates users and passes the user's name in a request
 * variable.
 */
@Value
@Builder(toBuilder = true)
public class HttpSsoSetting {
    boolean httpSsoProxied;
    boolean autoCreateUser;
    boolean allowUserToAccessProfile;
    @Builder.Default
    String remoteUserRequestVariable = "REMOTE_USER";
    boolean syncLdapGroups;
}
