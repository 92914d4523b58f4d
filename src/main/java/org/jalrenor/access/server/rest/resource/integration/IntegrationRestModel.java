/*
 * Immutable carrier for an integration's REST data: Jackson reads snake_case keys such as
 * redirect_uri through the public all-args constructor, and toBuilder lets callers copy an
 * instance with some fields changed.
 */
package org.jalrenor.access.server.rest.resource.integration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.ToString;
import lombok.Value;

@Value
@AllArgsConstructor(onConstructor = @__(@JsonCreator), access = AccessLevel.PUBLIC)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@Builder(toBuilder = true)
public class IntegrationRestModel {
    private String templateId;
    private String name;
    private String redirectUri;
    private String scope;
    private String description;
    private String clientId;
    /**
     * Left out of the generated toString, so printing the object does not show the secret.
     */
    @ToString.Exclude
    private String secret;
    private Boolean internal;
    private Boolean custom;
}
