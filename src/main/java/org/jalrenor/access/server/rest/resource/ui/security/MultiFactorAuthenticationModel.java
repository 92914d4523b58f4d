/*
 * Immutable value holding the authenticator strings for multi-factor authentication; it is built
 * through Lombok's builder and serialized by Jackson, with snake_case naming that leaves the
 * single key as authenticators.
 */
package org.jalrenor.access.server.rest.resource.ui.security;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
@JsonNaming(value = PropertyNamingStrategies.SnakeCaseStrategy.class)
public class MultiFactorAuthenticationModel {
    List<String> authenticators;
}
