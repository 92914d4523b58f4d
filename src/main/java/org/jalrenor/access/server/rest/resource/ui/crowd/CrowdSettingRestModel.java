package org.jalrenor.access.server.rest.resource.ui.crowd;

import lombok.Builder;
import lombok.Value;

/**
 * Model class used to set the Crowd settings from within the REST API.
 */
@Value
@Builder
public class CrowdSettingRestModel {
    boolean enableIntegration;
    String serverUrl;
    String applicationName;
    String password;
    long sessionValidationInterval;
    boolean useDefaultProxy;
    boolean autoUserCreation;
    boolean allowUserToAccessProfile;
    String customCookieTokenKey;
    boolean directAuthentication;
    boolean overrideAllGroupsUponLogin;
}
