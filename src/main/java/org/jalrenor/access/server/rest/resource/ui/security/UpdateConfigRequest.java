/*
 * Immutable request payload of security settings, read from snake_case JSON keys such as
 * anonymous_access_enabled; Lombok supplies the getters, an all-args constructor and a builder.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Builder(builderClassName = "UpdateConfigRequestBuilder", toBuilder = true)
@Value
@AllArgsConstructor
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class UpdateConfigRequest {
    MultiFactorAuthenticationModel multiFactorAuthentication;
    AuthenticationModel authentication;
    /**
     * A boxed Boolean lets an omitted JSON key stay null instead of becoming false.
     */
    Boolean anonymousAccessEnabled;
    Boolean enableTokenBasicAuthentication;
    UserLockPolicyModel userLockPolicy;
    TokenExpirationModel tokenExpiration;
}
