package org.jalrenor.access.server.model.authentication;

import lombok.Builder;
import lombok.Value;

/**
 * The Crowd integration: the Crowd server's URL and this application's name and password there.
 * The session validation interval is in minutes.
 */
@Value
@Builder(toBuilder = true)
public class CrowdSetting {
    boolean enable;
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
