/*
 * Immutable snake_case JSON model that holds only an authorisation URL, written as the auth_url
 * property.
 */
package org.jalrenor.access.server.rest.resource.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Value;

@Value
@Builder(toBuilder = true)
@AllArgsConstructor(onConstructor_ = @JsonCreator)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class AuthRequestRestModel {
    String authUrl;
}
