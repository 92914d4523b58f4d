package org.jalrenor.access.server.rest.resource.ui.httpsso;

import lombok.Builder;
import lombok.Value;

/**
 * The UI's HTTP SSO setting, with camelCase JSON names (httpSsoProxied). Unset builder fields keep
 * the defaults below.
 */
@Value
@Builder
public class HttpSsoSettingUiRestModel {

    public static final String DEFAULT_REMOTE_USER_REQUEST_VARIABLE = "REMOTE_USER";

    @Builder.Default
    boolean httpSsoProxied = false;

    @Builder.Default
    boolean autoCreateUser = false;

    @Builder.Default
    boolean allowUserToAccessProfile = false;

    @Builder.Default
    String remoteUserRequestVariable = DEFAULT_REMOTE_USER_REQUEST_VARIABLE;

    @Builder.Default
    boolean syncLdapGroups = false;
}
