/*
 * Immutable settings model for single sign-on through an HTTP proxy, serialized with snake_case
 * property names; a Lombok builder creates it, and every option falls back to its declared default
 * when the builder leaves it unset.
 */
package org.jalrenor.access.server.rest.resource.auth;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class HttpSsoSettingRestModel {

    public static final String DEFAULT_REMOTE_USER_REQUEST_VARIABLE = "REMOTE_USER";

    @Builder.Default
    boolean httpSsoProxied = false;

    @Builder.Default
    boolean autoCreateUser = false;

    @Builder.Default
    boolean allowUserToAccessProfile = false;

    /**
     * Uses the REMOTE_USER default unless the builder sets another request variable name.
     */
    @Builder.Default
    String remoteUserRequestVariable = DEFAULT_REMOTE_USER_REQUEST_VARIABLE;

    @Builder.Default
    boolean syncLdapGroups = false;
}
