/*
 * Immutable, builder-built settings payload for an external identity integration, whose fields map
 * to snake_case JSON keys.
 */
package org.jalrenor.access.server.rest.resource.crowd;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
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
