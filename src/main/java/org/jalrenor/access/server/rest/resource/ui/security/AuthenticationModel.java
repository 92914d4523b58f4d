/*
 * Immutable set of authentication settings that Jackson reads and writes with snake_case names, so
 * hideBasicLogin appears as hide_basic_login; toBuilder copies an instance with chosen fields
 * changed.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Builder(toBuilder = true)
@Value
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuthenticationModel {
    /**
     * The flags are boxed Booleans, so each can be null as well as true or false.
     */
    Boolean hideBasicLogin;
    Boolean hideSsoProviders;
    Boolean basicAuthenticationEnforceMfa;
    Boolean passwordAutocompleteEnabled;
    String passwordEncryption;
    Boolean disableApiKeyCreation;
    Boolean disableApiKeyAuthentication;
    Boolean basicAuthenticationEnabled;
    List<String> whiteListUsers;
}
