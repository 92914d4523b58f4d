/*
 * An immutable response body that holds a single access token.
 */
package org.jalrenor.access.server.rest.resource.registry;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

/**
 * Serialized as {"access_token": ...}.
 */
@Value
public class JoinResponseModel {
    @JsonProperty("access_token")
    String accessToken;
}
