/*
 * Immutable settings value covering the server URL, application name and password, session
 * validation interval, proxy choice and user-handling flags; Lombok's @Value gives each field a
 * getter, and @Builder builds instances.
 */
package org.jalrenor.access.server.rest.resource.ui.crowd;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UiCrowdSettingRestModel
{
    private boolean enableIntegration;
    private String serverUrl;
    private String applicationName;
    private String password;
    private long sessionValidationInterval;
    private boolean useDefaultProxy;
    private boolean autoUserCreation;
    private boolean allowUserToAccessProfile;
    private String customCookieTokenKey;
    private boolean directAuthentication;
    private boolean overrideAllGroupsUponLogin;
}
