/*
 * Immutable security-settings response that nests the multi-factor, authentication, user-lock and
 * token-expiration models alongside four boolean flags. toBuilder lets a caller copy an existing
 * response and change only selected fields.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class SecurityConfigResponse {
    /**
     * The snake_case strategy writes this as multi_factor_authentication, and the other camelCase
     * fields are renamed the same way.
     */
    MultiFactorAuthenticationModel multiFactorAuthentication;
    AuthenticationModel authentication;
    boolean anonymousAccessEnabled;
    boolean allowAnonymousInProjects;
    boolean disableBasicAuthCheckboxGrayedOut;
    boolean enableTokenBasicAuthentication;
    UserLockPolicyModel userLockPolicy;
    TokenExpirationModel tokenExpiration;
}
